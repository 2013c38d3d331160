/*
 * A Serializable bundle for one share request: the text, the images as data-URI strings and the
 * image URLs, passed as an Intent extra.
 */
package com.melsavex.share;

import java.io.Serializable;
import java.util.List;

/**
 * What the caller hands MainActivity under the extra "shareInfo".
 */
public class ShareInfo implements Serializable {
    public String share_content;
    /** Images as "data:image/jpeg;base64,..." strings. */
    public List<String> share_images;
    public List<String> share_imageurls;
}
