package decoding;

import com.bumptech.glide.load.Options;

import app.result.ValueSource;

/**
 * Turns a source of type T into a value of type Z, in the shape of Glide's ResourceDecoder but
 * answering with the app's ValueSource.
 */
public interface ResourceDecoder<T, Z> {
    /** Whether this decoder takes the source with these options. */
    boolean handles(T source, Options options);

    ValueSource<Z> decode(T source, int width, int height, Options options);
}
