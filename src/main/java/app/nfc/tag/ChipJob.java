package app.nfc.tag;

import java.util.LinkedList;

/**
 * One chip job: an ordered queue of task ids worked off by the chip driver. The job is active
 * from start() until stop().
 */
public class ChipJob {
  private final int jobId;
  private final LinkedList<Integer> tasks = new LinkedList<Integer>();
  private boolean active = false;

  public ChipJob(int jobId) {
    this.jobId = jobId;
  }

  public int getJobId() {
    return jobId;
  }

  public void start() {
    active = true;
  }

  public void stop() {
    active = false;
    tasks.clear();
  }

  public boolean isActive() {
    return active;
  }

  public boolean isRunning() {
    return isActive();
  }

  // appends a task to the end of the queue
  public void addTask(int taskId) {
    tasks.addLast(taskId);
  }

  // puts a task in front of the queue, so it runs next
  public void insertTask(int taskId) {
    tasks.addFirst(taskId);
  }

  // takes the next task off the queue, -1 when the queue is empty
  public int getNextTask() {
    return tasks.isEmpty() ? -1 : tasks.removeFirst();
  }
}
