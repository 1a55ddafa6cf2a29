package jalnetec;

import com.bumptech.glide.load.resource.SimpleResource;

import java.io.File;

/**
 * Keeps the File itself as the resource value and adds nothing to SimpleResource.
 */
public class FileResource extends SimpleResource<File> {
    public FileResource(File data) {
        super(data);
    }
}
