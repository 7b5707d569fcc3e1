/*
 * Callback through which the SDK reports an error as a VariableException carrying its numeric
 * code.
 */
package com.welnemex.error;

public interface OnErrorListener {
    void onError(VariableException error);
}
