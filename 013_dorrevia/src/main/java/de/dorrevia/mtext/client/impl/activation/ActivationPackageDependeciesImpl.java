/*
 * Presents ProjectPackageDependencies through the public ActivationPackageDependencies interface
 * without copying. iterator walks the wrapped collection's own iterator and wraps each
 * ProjectDependency in an adapter on demand. Because every next call creates a new adapter, two
 * passes yield different objects that read the same data.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.activation.ActivationPackageDependencies;
import de.dorrevia.mtext.api.activation.ActivationPackageDependency;
import de.dorrevia.mtext.clientserver.updates.ProjectPackageDependencies;
import de.dorrevia.mtext.clientserver.updates.ProjectPackageDependencies.ProjectDependency;

import java.util.Iterator;

public class ActivationPackageDependeciesImpl implements
		ActivationPackageDependencies {

	private final ProjectPackageDependencies mDependencies;

	public ActivationPackageDependeciesImpl(
			ProjectPackageDependencies dependencies) {
		mDependencies = dependencies;
	}

	@Override
	public Iterator<ActivationPackageDependency> iterator() {
		return new IteratorImpl(mDependencies.iterator());
	}

	/**
	 * A raw Iterator, so next returns Object; iterator() hands it out as
	 * Iterator<ActivationPackageDependency> through an unchecked conversion.
	 */
	private static class IteratorImpl implements Iterator {

		private final Iterator<ProjectDependency> mIterator;

		public IteratorImpl(Iterator<ProjectDependency> iterator) {
			mIterator = iterator;
		}

		@Override
		public boolean hasNext() {
			return mIterator.hasNext();
		}

		@Override
		public Object next() {
			return new ActivationPackageDependencyImpl(mIterator.next());
		}

		@Override
		public void remove() {
			// Removes from the wrapped ProjectPackageDependencies, as far as its iterator supports
			// removal.
			mIterator.remove();
		}

	}

	private static class ActivationPackageDependencyImpl implements
			ActivationPackageDependency {

		/**
		 * All three getters delegate straight to this dependency, so they reflect its current
		 * values.
		 */
		private final ProjectDependency mDependency;

		public ActivationPackageDependencyImpl(
				ProjectDependency dependency) {
			mDependency = dependency;
		}

		@Override
		public String getProject() {
			return mDependency.getProject();
		}

		@Override
		public String getVersion() {
			return mDependency.getVersion();
		}

		@Override
		public String getDependencyString() {
			return mDependency.getDependencyString();
		}

	}
}
