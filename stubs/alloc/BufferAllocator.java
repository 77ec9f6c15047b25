// A small stand-in for the media library's buffer allocator (BufferAllocator), which is not served here.
package alloc;

public final class BufferAllocator {
}
