/*
 * Holds one process-wide ICareerPenMeetingCallback in an eagerly created singleton, so one module
 * can set it and another fetch it later. The getter returns null until a callback is set.
 */
package solrinex.mmgg.basemodule;

public class CareerPenCommon {

    private static final CareerPenCommon INSTANCE = new CareerPenCommon();

    protected ICareerPenMeetingCallback careerPenMeetingCallback;

    public static CareerPenCommon getInstance() {
        return INSTANCE;
    }

    public ICareerPenMeetingCallback getCareerPenMeetingCallback() {
        return careerPenMeetingCallback;
    }

    public void setCareerPenMeetingCallback(ICareerPenMeetingCallback careerPenMeetingCallback) {
        this.careerPenMeetingCallback = careerPenMeetingCallback;
    }
}
