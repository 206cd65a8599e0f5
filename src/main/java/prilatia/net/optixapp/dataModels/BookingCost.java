package prilatia.net.optixapp.dataModels;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What a booking (as drafted or committed) costs: its resources and time, the plan or allowance
 * it uses and what is left of it, and the payment (unit price and count, discount, tax, total).
 */
public class BookingCost {

    /** How the plan's allowance is counted: in hours, days, money, or a custom unit (ETC). */
    public enum BookingCostTimeUnit {
        HOUR,
        DAY,
        MONEY,
        ETC
    }

    public List<Integer> workspaceIds = new ArrayList<>();
    public int checkinTimestamp;
    public int durationInSeconds;
    public int bookingId;
    public int locationId = -1;

    public String planName = "";
    public String allowanceId = "";
    public float planRemainingBefore;
    public float planUsed;
    public float planRemaining;
    public float planPackageTotal;
    public BookingCostTimeUnit planTimeUnit = BookingCostTimeUnit.MONEY;
    public String uniqueUnitName = "";
    public String uniqueUnitNamePlural = "";
    public String uniqueUnitSymbol = "";
    public String uniqueUnitType = "";

    public float costUnitCount;
    public float costUnitPrice;
    public float planDiscount;
    public float taxTotal;
    public float taxPercent;
    public float total;
    public float subTotal;
    public float planOverusage;
    public float usage;

    public float getTotal() {
        return total;
    }

    /** The booked duration in seconds, minutes or hours; other units are not supported. */
    public float durationAs(TimeUnit timeUnit) {
        switch (timeUnit) {
            case SECONDS:
                return durationInSeconds;
            case MINUTES:
                return durationInSeconds / 60f;
            case HOURS:
                return durationInSeconds / 3600f;
            default:
                throw new IllegalArgumentException("Only supports seconds, minutes and hours");
        }
    }
}
