// Stand-in for Patchouli's EntryDisplayState: how an entry shows in the book (read, unread, pending, completed).
package vazkii.patchouli.client.book;

public enum EntryDisplayState {
    DEFAULT, UNREAD, PENDING, COMPLETED
}
