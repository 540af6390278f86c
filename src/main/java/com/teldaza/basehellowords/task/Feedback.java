package com.teldaza.basehellowords.task;

/**
 * Provides feedback to the user about the progress of a task.
 */
public interface Feedback {
    /**
     * Called when the task starts.
     *
     * @param feedback to be shown to the user, if possible
     */
    public void start(CharSequence feedback);

    /**
     * Called when the task finished successfully.
     *
     * @param feedback to be shown to the user, if possible
     */
    public void success(CharSequence feedback);

    /**
     * Called when the task fails.
     *
     * @param feedback to be shown to the user, if possible
     */
    public void failed(CharSequence feedback);

    /**
     * Called when the task is canceled.
     *
     * @param feedback to be shown to the user, if possible
     */
    public void cancel(CharSequence feedback);

    /**
     * Called when the task progress updates.
     *
     * @param progress number of process
     */
    public void update(Object progress);

    /**
     * Returns false if this feedback can no longer be shown to the user.
     *
     * @return true if this feedback is usable, false otherwise.
     */
    public boolean isAvailable();

    /**
     * Sets whether progress is shown without concrete values from update.
     */
    public void setIndeterminate(boolean indeterminate);
}
