package uk.org.galrivio.media;

// TODO(#4)
public class LocalVideoMedia extends VideoMedia2 {
}
