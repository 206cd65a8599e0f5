package prilatia.net.optixapp;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The system's job scheduler, as far as the app's background jobs need it here: Robolectric's only
 * keeps the jobs it is given; this one also keeps the work handed to a job, and runs the jobs when
 * asked, as the system would (tests add it with @Config(shadows = Jobs.class)).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<Object[]> WORK = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        WORK.add(new Object[]{job, work.getIntent()});
        return super.enqueue(job, work);
    }

    /**
     * Has the app's JobIntentServices hand their work to this test's scheduler: each keeps the
     * scheduler that it first enqueued with, which may be an earlier test's, one that had no Jobs.
     */
    public static void install() {
        try {
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Resetter
    public static void reset() {
        WORK.clear();
    }

    /**
     * Runs the jobs that the app has scheduled, and those that they schedule, once each. The work
     * handed to a JobIntentService is kept here, whichever scheduler took it: the service keeps the
     * scheduler of the app that first enqueued it.
     */
    public static void runAll() {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        for (int round = 0; round < 5; round++) {
            List<JobInfo> jobs = scheduler.getAllPendingJobs();
            jobs.forEach(job -> scheduler.cancel(job.getId()));
            List<Object[]> work = new ArrayList<>(WORK);
            WORK.clear();
            if (jobs.isEmpty() && work.isEmpty()) return;
            for (JobInfo job : jobs) {
                if (!JobIntentService.class.isAssignableFrom(serviceClass(job))) run(job, null);
            }
            for (Object[] item : work) run((JobInfo) item[0], (Intent) item[1]);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(JobInfo job) {
        try {
            return (Class<? extends Service>) Class.forName(job.getService().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The parameters that the system hands a job service for the job. */
    public static JobParameters parameters(JobInfo job) {
        return new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
    }

    private static void run(JobInfo job, Intent work) {
        Service service = Robolectric.buildService(serviceClass(job)).create().get();
        try {
            if (service instanceof JobIntentService) {
                Method handle = service.getClass().getDeclaredMethod("onHandleWork", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, work);
            } else {
                ((JobService) service).onStartJob(parameters(job));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
