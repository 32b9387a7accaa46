package unnamed;

import java.io.InputStream;

import calrarel.CalraRel;

//Opens midlet resources, named with the prefix "resource:", as DataStreams.
public final class ResourceLocator {
    static {
        CalraRel.classLoaded("ip");
    }

    //Opens a resource as a stream-backed file
    public static final ProviderStream open(String fileName) throws Exception {
        //Pass path without "resource:" prefix
        return new ProviderStream(fileName, new TResourceStreamProvider(fileName.substring("resource:".length())), false);
    }//open()

    //Responds to resource name
    public static final boolean isResource(String fileName) {
        // Case-sensitive prefix test.
        return fileName.startsWith("resource:");
    }//isResource()

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ip");
    }

    public static void staticSuperCleaningRoutine() {}

    //Provides streams of a midlet resource
    private final static class TResourceStreamProvider implements ProviderStream.TStreamProvider {
        //Midlet resource file path
        private String path;

        static {
            CalraRel.classLoaded("io");
        }

        TResourceStreamProvider(String resource) {
            path = resource;
        }//Constructor

        //Open resource input stream
        public final InputStream openStream() throws Exception {
            return FileBrowser.openResource(path);
        }//openStream()

        //Close stream and ignore any errors
        public final void closeStream(InputStream read) {
            try {
                // Close errors are swallowed so closing never throws.
                read.close();
            } catch (Exception e) {
            }//catch
        }//closeStream()

        //Nothing to release
        public final void cleanup() {
        }//cleanup()

        public static void staticClinitSuperClone() {
            CalraRel.classLoaded("io");
        }

        public static void staticSuperCleaningRoutine() {}

    }//class TResourceStreamProvider

}//class ResourceLocator
