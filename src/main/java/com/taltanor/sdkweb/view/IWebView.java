/*
 * The screen that the bridge closes through markUiClose and whose title bar it drives.
 */
package com.taltanor.sdkweb.view;

/**
 * The host's web screen that the bridge serves.
 */
public interface IWebView {

    void markUiClose();

    ITitleView getTitleView();
}
