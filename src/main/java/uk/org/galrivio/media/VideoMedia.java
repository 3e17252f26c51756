package uk.org.galrivio.media;

// TODO(#4)
public class VideoMedia extends VideoMedia2 {
}
