// Stand-in for the QQ SDK's UiError (the SDK is served by no registry): the error IUiListener.onError
// is given.
package com.tencent.tauth;

public class UiError {
}
