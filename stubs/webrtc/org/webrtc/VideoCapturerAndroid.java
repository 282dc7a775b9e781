/*
 * Stand-in for the WebRTC media engine (org.webrtc): its served builds are native Android
 * libraries that don't load here. Only the members the library calls; an app brings the real one.
 */
package org.webrtc;

/** The camera: the stand-in knows a front and a back one by name. */
public class VideoCapturerAndroid extends VideoCapturer {
    private final String deviceName;

    private VideoCapturerAndroid(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Fixed names; the real method queries the cameras and gives null when none faces front.
     */
    public static String getNameOfFrontFacingDevice() {
        return "Camera 1, Facing front, Orientation 270";
    }

    public static String getNameOfBackFacingDevice() {
        return "Camera 0, Facing back, Orientation 90";
    }

    public static VideoCapturerAndroid create(String deviceName) {
        return new VideoCapturerAndroid(deviceName);
    }
}
