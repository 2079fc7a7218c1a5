/*
 * Declares a callback that hands two raw, untyped lists over together.
 */
package com.dallerio.radio70;

import java.util.List;

public interface ListsCallback {
    void update(List first, List second);
}
