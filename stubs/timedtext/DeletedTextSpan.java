// A small stand-in for the media library's span marking deleted TTML text (DeletedTextSpan), which is not served here.
package timedtext;

public class DeletedTextSpan {
}
