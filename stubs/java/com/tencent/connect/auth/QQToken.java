// Stand-in for the QQ SDK's QQToken (the SDK is served by no registry): the signed-in user that
// Tencent.getQQToken gives to UserInfo; the stand-in holds nothing.
package com.tencent.connect.auth;

public class QQToken {
}
