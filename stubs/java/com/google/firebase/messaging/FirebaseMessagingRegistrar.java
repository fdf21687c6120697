/*
 * Stand-in for the messaging library's component registrar, which no registry here serves. The
 * messaging service itself is not rebuilt: a() gives a plain component that holds what the
 * container gives for the key.
 */
package com.google.firebase.messaging;

import unnamed.ComponentContainer;
import unnamed.ComponentKey;

public final class FirebaseMessagingRegistrar {

    private FirebaseMessagingRegistrar() {
    }

    public static Messaging a(ComponentKey key, ComponentContainer container) {
        return new Messaging(container.getQualified(key));
    }

    /**
     * The messaging component: only the dependency that it was made from.
     */
    public static final class Messaging {
        public final Object dependency;

        public Messaging(Object dependency) {
            this.dependency = dependency;
        }
    }
}
