package unnamed;

/** Type of a message value; ProtoMessage implements it. */
public interface MessageLite {
}
