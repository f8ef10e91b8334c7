// Stands in for the host platform: the level of a message of an operation or a validation.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error,
    Warning,
    Info
}
