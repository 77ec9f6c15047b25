// A small stand-in for the media library's analytics event time (EventStamp), which is not served here.
package app.playback.events;

public class EventStamp {
}
