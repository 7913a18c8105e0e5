package tasks;

public interface TaskCompleteListener<T> {
    void onComplete(ResultTask<T> task);
}
