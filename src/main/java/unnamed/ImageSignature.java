package unnamed;

import com.bumptech.glide.signature.StringSignature;

/**
 * Cache signature of a loaded image: a new value makes Glide load the file again instead of reusing its cache.
 */
public class ImageSignature extends StringSignature {

    /**
     * The same string reuses the cached image. Pass a new one when the file changes.
     */
    public ImageSignature(String signature) {
        super(signature);
    }
}
