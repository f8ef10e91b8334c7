// Stands in for the host platform: a connection to one cube (a model's cube, named by the model number).
package kd.bos.olap.dataSources;

public class OlapConnection implements AutoCloseable {

    private final String cubeName;
    private boolean closed;

    public OlapConnection(String cubeName) {
        this.cubeName = cubeName;
    }

    public String getCubeName() {
        return cubeName;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
