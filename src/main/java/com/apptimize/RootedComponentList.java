package com.apptimize;

import java.util.ArrayList;

/**
 * An ArrayList of Components prefixed with {@code rootComponent}.
 */
class RootedComponentList extends ArrayList<Component> {
	final ComponentTree tree;
	final Component rootComponent;

	RootedComponentList(ComponentTree tree, Component rootComponent) {
		this.tree = tree;
		this.rootComponent = rootComponent;
		add(this.rootComponent);
	}
}
