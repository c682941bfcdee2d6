// Stand-in for the platform's monitor that pushes a background task's progress to its page; the
// stand-in host shows a task's state when a person asks, so the monitor has nothing to push.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;

public class BackgroundTaskSubscriber implements Runnable {
    public BackgroundTaskSubscriber(RequestContext context, JobFormInfo jobFormInfo, String taskId) {
    }

    @Override
    public void run() {
    }
}
