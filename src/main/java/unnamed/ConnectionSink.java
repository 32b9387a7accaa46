/*
 * Wraps an output stream opened through a ConnectionFactory as a ByteSink: the constructor opens
 * it, write passes byte ranges to the factory, and close hands the stream back to the factory.
 * IOException becomes TransferException and StreamException becomes ServerException throughout, so
 * callers only ever see those two types.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import calrarel.CalraRel;

public final class ConnectionSink implements ByteSink {
	  private ConnectionFactory factory = null;
    private OutputStream out;
    
    static {
        CalraRel.classLoaded("ej");
    }
    
    /**
     * The stream is opened with the inverse of trace. Failures here carry the underlying message
     * after a fixed prefix, while write and close pass the message through without it.
     */
    public ConnectionSink(ConnectionFactory connectionFactory, String url, boolean trace) throws TransferException, ServerException {
		      out = null;
        try {
          factory = connectionFactory;
	    out = factory.openStream(url, !trace);
    } catch (IOException e) {
          throw new TransferException("Ответ сервера: " + e.getMessage());
      } catch (StreamException e) {
          throw new ServerException("Ответ сервера: " + e.getMessage());
      }
    }
    
    public final void close() throws TransferException, ServerException {
        try {
            factory.closeStream(out);
        } catch (IOException e) {
            throw new TransferException(e.getMessage());
        } catch (StreamException e) {
        	throw new ServerException(e.getMessage());
        }
    }
    
    public final void write(byte data[], int offset, int len) throws TransferException {
        try {
         factory.writeTo(data, offset, len, out);
        } catch (IOException e) {
            throw new TransferException(e.getMessage());
        }
    }
    
    /**
     * Fixed at 1024 whatever stream was opened.
     */
    public final int getBlockSize() {
        return 1024;
    }
    
	  public static void staticClinitSuperClone() {
		  CalraRel.classLoaded("ej");
	  }
	  
	  public static void staticSuperCleaningRoutine() {
	  }
}
