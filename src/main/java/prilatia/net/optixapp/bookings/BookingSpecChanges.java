/*
 * Holds one mutable field, with a getter and setter, for each spec value that an edit may change.
 * Editor.edit copies every field in from the current spec, runs the caller's block on this object,
 * then passes every field into a copy of the spec. A field the block leaves alone keeps its old
 * value, and a field it sets to null clears that value. The organization, booking id and booking
 * times have no field here, so every edit carries them over unchanged.
 */
package prilatia.net.optixapp.bookings;

import java.util.ArrayList;
import java.util.List;

import prilatia.net.optixapp.bookings.model.BookingPaymentMethod;
import prilatia.net.optixapp.bookings.model.BookingRecurrence;
import prilatia.net.optixapp.bookings.model.RecurrenceConflictItem;
import prilatia.net.optixapp.bookings.model.ResourceAvailability;
import prilatia.net.optixapp.bookings.model.ResourceType;
import prilatia.net.optixapp.dataModels.Allowance;
import prilatia.net.optixapp.dataModels.BookingCost;

/**
 * The changeable values of a booking spec while BookingPlanner.Editor.edit runs: they start as the
 * spec's values, and what the block sets goes into the new spec. Callers set them as properties
 * or through the setters.
 */
public class BookingSpecChanges {
    /**
     * Unlike the other fields this is a primitive int, matching the spec's non-null start. It is 0
     * only until edit copies the spec's start in.
     */
    private int startTimeInSeconds;
    /**
     * The end, the start and the duration are set independently. Nothing here keeps them
     * consistent, so a block that changes one must decide whether to change the others.
     */
    private Integer endTimeInSeconds;
    private Integer durationInSeconds;
    private Integer capacity;
    private Integer quantity;
    private Boolean defaultStartTime;
    private Boolean defaultEndTime;
    /**
     * The list is held by reference, not copied. Changing it in place also changes the list of the
     * old spec, which the planner still returns under its old id.
     */
    private ArrayList<Integer> amenities;
    /**
     * amenities and type are ArrayList rather than List because the spec declares them that way
     * and edit passes them straight into copy.
     */
    private ArrayList<Integer> type;
    private Integer lowHourlyPrice;
    private Integer highHourlyPrice;
    private String searchTitle;
    private Boolean onlyFavorite;
    private ResourceAvailability selectedResource;
    private List<ResourceAvailability> selectedMultipleResources;
    private ResourceType selectedResourceType;
    private BookingCost costs;
    private BookingPaymentMethod paymentMethod;
    private List<Allowance> availableAllowance;
    private BookingRecurrence recurrence;
    private List<String> resourceTypeIds;
    private Boolean hasNonspecificBookings;
    private String title;
    private String notes;
    private Boolean skypeMeeting;
    private List<String> participants;
    private List<RecurrenceConflictItem> conflicts;

    /**
     * Kotlin treats each get/set pair as a property, so an edit block can write startTimeInSeconds
     * = … directly.
     */
    public int getStartTimeInSeconds() {
        return startTimeInSeconds;
    }

    public void setStartTimeInSeconds(int startTimeInSeconds) {
        this.startTimeInSeconds = startTimeInSeconds;
    }

    public Integer getEndTimeInSeconds() {
        return endTimeInSeconds;
    }

    public void setEndTimeInSeconds(Integer endTimeInSeconds) {
        this.endTimeInSeconds = endTimeInSeconds;
    }

    public Integer getDurationInSeconds() {
        return durationInSeconds;
    }

    /**
     * A value from BookingPlanner.durationMinuteToSeconds goes in as is: 45 minutes gives 2700,
     * while 0 minutes gives null, which clears the spec's duration.
     */
    public void setDurationInSeconds(Integer durationInSeconds) {
        this.durationInSeconds = durationInSeconds;
    }

    public Integer getCapacity() {
        return capacity;
    }

    public void setCapacity(Integer capacity) {
        this.capacity = capacity;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    /** The same value, for callers that set it as isDefaultStartTime. */
    public Boolean isDefaultStartTime() {
        return defaultStartTime;
    }

    public Boolean getDefaultStartTime() {
        return defaultStartTime;
    }

    public void setDefaultStartTime(Boolean defaultStartTime) {
        this.defaultStartTime = defaultStartTime;
    }

    /** The same value, for callers that set it as isDefaultEndTime. */
    public Boolean isDefaultEndTime() {
        return defaultEndTime;
    }

    public Boolean getDefaultEndTime() {
        return defaultEndTime;
    }

    public void setDefaultEndTime(Boolean defaultEndTime) {
        this.defaultEndTime = defaultEndTime;
    }

    public ArrayList<Integer> getAmenities() {
        return amenities;
    }

    public void setAmenities(ArrayList<Integer> amenities) {
        this.amenities = amenities;
    }

    public ArrayList<Integer> getType() {
        return type;
    }

    public void setType(ArrayList<Integer> type) {
        this.type = type;
    }

    public Integer getLowHourlyPrice() {
        return lowHourlyPrice;
    }

    public void setLowHourlyPrice(Integer lowHourlyPrice) {
        this.lowHourlyPrice = lowHourlyPrice;
    }

    public Integer getHighHourlyPrice() {
        return highHourlyPrice;
    }

    public void setHighHourlyPrice(Integer highHourlyPrice) {
        this.highHourlyPrice = highHourlyPrice;
    }

    public String getSearchTitle() {
        return searchTitle;
    }

    public void setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
    }

    public Boolean getOnlyFavorite() {
        return onlyFavorite;
    }

    public void setOnlyFavorite(Boolean onlyFavorite) {
        this.onlyFavorite = onlyFavorite;
    }

    public ResourceAvailability getSelectedResource() {
        return selectedResource;
    }

    public void setSelectedResource(ResourceAvailability selectedResource) {
        this.selectedResource = selectedResource;
    }

    /**
     * The multiple-resource pick is copied independently of selectedResource, so setting one
     * leaves the other as it was.
     */
    public List<ResourceAvailability> getSelectedMultipleResources() {
        return selectedMultipleResources;
    }

    public void setSelectedMultipleResources(List<ResourceAvailability> selectedMultipleResources) {
        this.selectedMultipleResources = selectedMultipleResources;
    }

    public ResourceType getSelectedResourceType() {
        return selectedResourceType;
    }

    public void setSelectedResourceType(ResourceType selectedResourceType) {
        this.selectedResourceType = selectedResourceType;
    }

    public BookingCost getCosts() {
        return costs;
    }

    /**
     * Costs, payment method and allowances carry over like any other field. An edit that moves the
     * time keeps the old cost unless the block resets it too.
     */
    public void setCosts(BookingCost costs) {
        this.costs = costs;
    }

    public BookingPaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(BookingPaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public List<Allowance> getAvailableAllowance() {
        return availableAllowance;
    }

    public void setAvailableAllowance(List<Allowance> availableAllowance) {
        this.availableAllowance = availableAllowance;
    }

    public BookingRecurrence getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(BookingRecurrence recurrence) {
        this.recurrence = recurrence;
    }

    public List<String> getResourceTypeIds() {
        return resourceTypeIds;
    }

    public void setResourceTypeIds(List<String> resourceTypeIds) {
        this.resourceTypeIds = resourceTypeIds;
    }

    public Boolean getHasNonspecificBookings() {
        return hasNonspecificBookings;
    }

    public void setHasNonspecificBookings(Boolean hasNonspecificBookings) {
        this.hasNonspecificBookings = hasNonspecificBookings;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Boolean getSkypeMeeting() {
        return skypeMeeting;
    }

    public void setSkypeMeeting(Boolean skypeMeeting) {
        this.skypeMeeting = skypeMeeting;
    }

    public List<String> getParticipants() {
        return participants;
    }

    public void setParticipants(List<String> participants) {
        this.participants = participants;
    }

    public List<RecurrenceConflictItem> getConflicts() {
        return conflicts;
    }

    /**
     * conflicts is copied separately from recurrence, so a block that changes the recurrence keeps
     * the old conflict list unless it also sets this.
     */
    public void setConflicts(List<RecurrenceConflictItem> conflicts) {
        this.conflicts = conflicts;
    }
}
