package tasks;

/**
 * A finished result; listeners added to it are called at once.
 */
public class ResultTask<T> {

    private final T result;

    public ResultTask(T result) {
        this.result = result;
    }

    public T getResult() { return result; }

    public ResultTask<T> addOnCompleteListener(TaskCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
