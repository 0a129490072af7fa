// Stand-in for ChatKit's IUser (com.stfalcon.chatkit.commons.models). Java, so that the app can
// read user.name on its Kotlin implementation as a getter property.
package com.stfalcon.chatkit.commons.models;

public interface IUser {

    String getId();

    String getName();

    String getAvatar();
}
