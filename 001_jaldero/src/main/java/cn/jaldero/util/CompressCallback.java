/*
 * Callback for a compression job: success gets the file and both sizes.
 */
package cn.jaldero.util;

import java.io.File;

public interface CompressCallback {
    void onComplete(File compressed, long originalSize, long compressedSize);
    void onFailure();
}
