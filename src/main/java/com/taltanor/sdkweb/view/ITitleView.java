/*
 * The contract the bridge uses to show, hide, retitle and recolor the host's title bar.
 */
package com.taltanor.sdkweb.view;

/**
 * The host's title bar above the web page.
 */
public interface ITitleView {

    void setVisibility(int visibility);

    void setTitle(String title);

    void setTitleColor(String color);
}
