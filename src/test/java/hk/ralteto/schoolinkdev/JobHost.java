/*
 * Keeps each job's enqueued work items in a queue per job id and, when asked, runs every pending
 * job by building its service and starting the job with a callback that serves from that queue.
 * enqueue must come before runPendingJobs for the work to be seen. runPendingJobs cancels each job
 * before starting it, so a job starts once per call. AppDriver holds one instance for all tests
 * and drives it from receivePush.
 */
package hk.ralteto.schoolinkdev;

import android.app.JobSchedulerImpl;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Intent;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.Robolectric;

/**
 * Plays the host's job scheduler for the app's JobIntentService work: keeps the work enqueued (Robolectric's scheduler
 * keeps only the jobs), and runs the jobs as the system does, by starting each job on its service's job engine, which
 * takes the work through the job's callback until none is left.
 */
class JobHost extends JobSchedulerImpl {
    /**
     * Concurrent map and queues, since the job's callback may be called from a thread other than
     * the test's.
     */
    private final Map<Integer, Queue<JobWorkItem>> work = new ConcurrentHashMap<>();

    JobHost() {
        super(null, null);
    }

    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        // Work for one job id builds up in a single FIFO queue; two pushes that enqueue on job 7
        // give that job two items, taken in order.
        work.computeIfAbsent(job.getId(), id -> new ConcurrentLinkedQueue<>()).add(item);
        // schedule records the job itself, so getAllPendingJobs lists it for runPendingJobs.
        return schedule(job);
    }

    /** Runs every pending job on a new instance of its service; returns once each has taken all its work. */
    void runPendingJobs(AppDriver app) throws Exception {
        for (JobInfo job : getAllPendingJobs()) {
            // Cancelled first, so a later call does not start the job again unless new work
            // schedules it.
            cancel(job.getId());
            java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
            IJobCallback callback = new IJobCallback.Stub() {
                @Override
                public JobWorkItem dequeueWork(int jobId) {
                    // A missing or empty queue answers null, which tells the service there is no
                    // more work.
                    JobWorkItem next = work.containsKey(jobId) ? work.get(jobId).poll() : null;
                    // The first null marks the job done, which ends the wait below.
                    if (next == null) done.set(true);
                    return next;
                }

                @Override
                public boolean completeWork(int jobId, int workId) {
                    // Every finished item is accepted.
                    return true;
                }

                @Override
                public void acknowledgeStartMessage(int jobId, boolean ongoing) {
                }

                @Override
                public void acknowledgeStopMessage(int jobId, boolean reschedule) {
                }

                @Override
                public void jobFinished(int jobId, boolean reschedule) {
                }

                @Override
                public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long bytes) {
                }

                @Override
                public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long bytes) {
                }

                @Override
                public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long download, long upload) {
                }

                @Override
                public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long download, long upload) {
                }

                @Override
                public void setNotification(int jobId, int id, android.app.Notification notification, int policy) {
                }
            };
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(job.getService().getClassName());
            Service service = Robolectric.buildService(type).create().get();
            // Starts the job through the IJobService binder the service returns from onBind, the
            // same entry the system uses; the job engine calls back on the callback's binder.
            IJobService.Stub.asInterface(service.onBind(new Intent())).startJob(new JobParameters(callback.asBinder(), null, job.getId(),
                    job.getExtras(), job.getTransientExtras(), null, 0, false, false, false, null, null, null));
            // Idles the main looper until the callback has answered null once.
            app.waitUntil("the work of job " + job.getId(), done::get);
        }
    }
}
