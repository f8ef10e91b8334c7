// Stands in for the host platform: the file services, a local folder (system property kd.bos.fileservice.root,
// else fileservice under the temporary directory); a url is a path within it.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return url -> {
            Path root = Paths.get(System.getProperty("kd.bos.fileservice.root", System.getProperty("java.io.tmpdir") + "/fileservice"));
            try {
                return Files.newInputStream(root.resolve(url.startsWith("/") ? url.substring(1) : url));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
