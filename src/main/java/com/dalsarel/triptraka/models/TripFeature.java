/*
 * Parses one trip feature from a JSON object into read-only fields. The only mutable state is the
 * map Marker, which callers attach after the pin is drawn. getReadableDate turns the stored date
 * string into display text through Utils.
 */
package com.dalsarel.triptraka.models;

import com.dalsarel.triptraka.helpers.Utils;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;

public class TripFeature {

    private String id;
    private String name;
    private String description;
    private String imageUrl;
    private String date;
    private int day;
    private double latitude;
    private double longitude;

    /**
     * Not filled from JSON; it stays null until setMarker is called.
     */
    private Marker marker;

    public TripFeature(JSONObject jsonObject) {
        this.id = jsonObject.optString("Id");
        this.imageUrl = jsonObject.optString("Image");
        this.name = jsonObject.optString("Name");
        this.description = jsonObject.optString("Description");
        this.day = jsonObject.optInt("Day");
        this.date = jsonObject.optString("Date");
        // optDouble gives NaN for a missing coordinate, while optString gives an empty string and
        // optInt gives 0.
        this.latitude = jsonObject.optDouble("Lat");
        this.longitude = jsonObject.optDouble("Lon");
    }

    public String getReadableDate() {
        String result = Utils.getMonthAndDay(date, false);
        return result;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public int getDay() {
        return day;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public Marker getMarker() {
        return marker;
    }
}
