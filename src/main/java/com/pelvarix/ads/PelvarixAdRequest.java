package com.pelvarix.ads;

import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

/**
 * What an app tells about the ad it asks for: who sees it (age, gender, keywords) and, for in-read
 * ads, the container and the position of the ad in it.
 */
public class PelvarixAdRequest {

    /** The SDK's build date, read backwards (yyyyMMdd reversed). */
    public static final String LAST_BUILD_DATE_REVERSE = "21216202";

    /**
     * INVALID_REQUEST and INTERNAL_ERROR can be reported locally by the interstitial's loadAd,
     * before any request is made.
     */
    public enum PelvarixErrorCode {
        INTERNAL_ERROR, INVALID_REQUEST, NETWORK_ERROR, NO_FILL
    }

    public enum Gender {
        UNKNOWN, MALE, FEMALE
    }

    /** Told when the ad row of a list moves to another position. */
    public interface AdPositionMovedListener {
        void onPositionMoved(int position);
    }

    private ViewGroup container;
    /** -999: no one has set it. */
    private int adPosition = -999;
    private AdPositionMovedListener adPositionMovedListener;
    /**
     * Defaults of age 0 and gender UNKNOWN stay until the app sets them.
     */
    private int age = 0;
    private Gender gender = Gender.UNKNOWN;
    /**
     * A set, so adding the same keyword twice keeps one copy.
     */
    private final Set<String> keywords = new HashSet<>();

    public ViewGroup getContainer() {
        return container;
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public int getAdPosition() {
        return adPosition;
    }

    /**
     * There is no range check, so any int is kept, including -999, which reads as unset.
     */
    public void setAdPosition(int adPosition) {
        this.adPosition = adPosition;
    }

    public AdPositionMovedListener getAdPositionMovedListener() {
        return adPositionMovedListener;
    }

    public void setAdPositionMovedListener(AdPositionMovedListener adPositionMovedListener) {
        this.adPositionMovedListener = adPositionMovedListener;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    /**
     * This is the live set, not a copy, so changes made to it go into the request.
     */
    public Set<String> getKeywords() {
        return keywords;
    }

    public void addKeyword(String keyword) {
        keywords.add(keyword);
    }
}
