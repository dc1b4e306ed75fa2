package com.install4j.runtime.beans.groups;

import java.io.Serializable;

/**
 * Base of all group beans. A group holds beans of one kind; the kind is named by the group's bean
 * info.
 */
public abstract class Group implements Serializable {
}
