/*
 * Implemented by hosts that show a loading indicator while web pages load.
 */
package com.selnetia.publishersdk.interfaces;

public interface ProgressDisplay {
    void showProgressDialog();

    void hideProgressDialog();
}
