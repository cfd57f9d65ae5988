/*
 * Pairs a ResultStatus with a map of outputs; both references are fixed at construction, though
 * the map's contents can still change.
 */
package com.renletro.bp;

import java.util.Map;

/** What a business call made (for IdCardImageMaker: cardon, cardoff, the image files) and its status. */
public class ImageResult {
    public final ResultStatus status;
    public final Map<String, Object> data;

    public ImageResult(ResultStatus status, Map<String, Object> data) {
        this.status = status;
        this.data = data;
    }
}
