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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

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
        WORK.add(new Object[]{job.getId(), work.getIntent()});
        return super.enqueue(job, work);
    }

    @Resetter
    public static void reset() {
        WORK.clear();
    }

    /** Runs the jobs that the app has scheduled, and those that they schedule, once each. */
    public static void runAll() {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        for (int round = 0; round < 5 && !scheduler.getAllPendingJobs().isEmpty(); round++) {
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                scheduler.cancel(job.getId());
                run(job);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void run(JobInfo job) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(job.getService().getClassName());
            Service service = Robolectric.buildService(type).create().get();
            if (service instanceof JobIntentService) {
                Method handle = type.getDeclaredMethod("onHandleWork", Intent.class);
                handle.setAccessible(true);
                for (Object[] work : new ArrayList<>(WORK)) {
                    if ((int) work[0] != job.getId()) continue;
                    WORK.remove(work);
                    handle.invoke(service, work[1]);
                }
            } else {
                ((JobService) service).onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                        false, false, false, null, null, null));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
