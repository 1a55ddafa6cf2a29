package jalnetec;

import resource.Resource;

import java.io.File;

/**
 * Keeps the File itself as the resource value and adds nothing to Resource.
 */
public class FileResource extends Resource<File> {
    public FileResource(File data) {
        super(data);
    }
}
