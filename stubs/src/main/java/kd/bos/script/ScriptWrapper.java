// Stands in for the host platform: a script-side object that wraps a Java object.
package kd.bos.script;

public interface ScriptWrapper<T> {

    T unwrap();
}
