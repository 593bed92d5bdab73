// Stand-in for ChatKit's IMessage (com.stfalcon.chatkit), written from the app's call sites.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

/** A message of the list. Java, so Kotlin implementations can be read as properties (message.text). */
public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
