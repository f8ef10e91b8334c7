// Stands in for the host platform: the file service.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    /** The content of the file stored under this url. */
    InputStream getInputStream(String url);
}
