/*
 * Builds a component for a container-based registry, with id choosing the recipe. Id 0 assembles a
 * ContextComponent from dependencies pulled out of the container. Every other id passes the same
 * key and container to FirebaseMessagingRegistrar.a. executorKey is used on both paths.
 */
package unnamed;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingRegistrar;

import java.util.concurrent.Executor;

/**
 * {@link ComponentFactory} that creates a component from a {@link ComponentContainer}; the id selects which
 * component is created.
 */
public final class ComponentRegistrarFactory implements ComponentFactory {

  public final int id;
  public final ComponentKey executorKey;

  /**
   * @param executorKey Key of the dependency passed on to the created component
   * @param id Int used to determine the component that will be created
   */
  public ComponentRegistrarFactory(ComponentKey executorKey, int id) {
    this.id = id;
    this.executorKey = executorKey;
  }

  /**
   * Creates the component selected by the id
   * @param container The {@link ComponentContainer} that supplies the dependencies
   * @return The created component
   */
  @Override
  public final Object create(ComponentContainer container) {

    switch (this.id) {

      // The dependencies are fetched in argument order; the Executor comes from the qualified
      // executorKey rather than from a class lookup.
      case 0: return new ContextComponent((Context) container.get(Context.class),
          ((AppComponent) container.get(AppComponent.class)).getKey(),
          container.getProvider(ComponentKey.of(ProvidedComponent.class)),
          container.getDeferred(DeferredComponent.class),
          (Executor)container.getQualified(this.executorKey));
    }

    // Reached for every id other than 0, since case 0 returns directly.
    return FirebaseMessagingRegistrar.a(this.executorKey, container);
  }
}
