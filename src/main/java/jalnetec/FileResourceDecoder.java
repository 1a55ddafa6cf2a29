package jalnetec;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;

/**
 * Glide decoder that accepts every File and wraps it unchanged in a FileResource, ignoring the
 * requested width, height and options.
 */
public class FileResourceDecoder implements ResourceDecoder<File, File> {
    @Override
    public boolean handles(File file, Options options) {
        return true;
    }

    @Override
    public Resource<File> decode(File file, int width, int height, Options options) {
       return new FileResource(file);
    }
}
