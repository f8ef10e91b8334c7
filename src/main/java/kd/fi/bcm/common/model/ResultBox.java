package kd.fi.bcm.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * The result of a check or an operation: its messages (notices and errors), an optional code and an optional
 * payload. A result without messages is a success.
 */
public class ResultBox implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> messages = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private String code;
    private Object data;

    public static ResultBox of() {
        return new ResultBox();
    }

    /** Adds a notice: the item concerned is skipped, but it is no error. */
    public ResultBox add(String message) {
        messages.add(message);
        return this;
    }

    /** Adds a tip: a notice that an item was skipped. */
    public ResultBox addTip(String message) {
        return add(message);
    }

    /** Adds an error. */
    public ResultBox addError(String message) {
        messages.add(message);
        errors.add(message);
        return this;
    }

    /** Takes over the messages of another result (in their order); its code and data fill only what is unset here. */
    public ResultBox append(ResultBox other) {
        if (other == null || other == this) {
            return this;
        }
        messages.addAll(other.messages);
        errors.addAll(other.errors);
        if (code == null) {
            code = other.code;
        }
        if (data == null) {
            data = other.data;
        }
        return this;
    }

    /** Runs the further check only while this result is still a success, and takes over its result. */
    public ResultBox append(Supplier<ResultBox> other) {
        if (isSuccess()) {
            append(other.get());
        }
        return this;
    }

    public boolean isSuccess() {
        return messages.isEmpty();
    }

    public boolean isNotSuccess() {
        return !isSuccess();
    }

    /** Whether an error (not only a notice) was added. */
    public boolean isError() {
        return !errors.isEmpty();
    }

    public List<String> getMessages() {
        return messages;
    }

    /** The messages, one a line. */
    public String getMessageText() {
        return messages.stream().collect(Collectors.joining("\n"));
    }

    public String getCode() {
        return code;
    }

    public ResultBox setCode(String code) {
        this.code = code;
        return this;
    }

    public Object getData() {
        return data;
    }

    public ResultBox setData(Object data) {
        this.data = data;
        return this;
    }

    @Override
    public String toString() {
        return (isSuccess() ? "success" : "failed") + (code == null ? "" : "[" + code + "]") + messages;
    }
}
