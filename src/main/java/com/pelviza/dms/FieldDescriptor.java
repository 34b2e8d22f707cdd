package com.pelviza.dms;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A class for describing a field of information read from a file. A field can
 * represent a single value, a structure (category of values), or an array of
 * the structures.
 *
 */
public class FieldDescriptor {


	/**
	 * Name of the field, which is used to access it within a structure or a sub
	 * field.
	 */
	private String name;
	/**
	 * The number of instances of the field that are present in an array of
	 * fields or a sub field.
	 */
	private int count;
	/**
	 * Describes how to interpret the raw data of the field.
	 */
	private String container;
	/**
	 * The number of bytes that this field occupies in the file.
	 */
	private int rawDataSize;
	/**
	 * A collection of sub fields of the field.
	 */
	private LinkedHashMap children;


	/**
	 * Construct an empty descriptor.
	 */
	public FieldDescriptor() {
	}


	/**
	 * Constructs a copy of a field descriptor.
	 *
	 * @param src
	 *            The descriptor to copy.
	 */
	public FieldDescriptor(FieldDescriptor src) {

		// Children are deep-copied through copy(), so subclasses that override copy() keep their
		// type in the copied tree.
		this.name = src.name;
		this.count = src.count;
		this.container = src.container;
		this.rawDataSize = src.rawDataSize;

		if (src.children != null) {

			// Copy the children of the source descriptor
			Iterator children = src.children.values().iterator();
			FieldDescriptor child;

			while (children.hasNext()) {
				child = (FieldDescriptor) children.next();
				// Children are added through addChild, so they are keyed by name exactly as in the
				// source.
				this.addChild(child.copy());
			}
		}
	}


	/**
	 * @return The name of the descriptor.
	 */
	public String getName() {
		return name;
	}


	/**
	 * @param name
	 *            The name of the descriptor.
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * @return The number of instances of the field that are present in an array
	 *         of fields or a sub field.
	 */
	public int getCount() {
		return count;
	}


	/**
	 * @param count
	 *            The number of instances of the field that are present in an
	 *            array of fields or a sub field.
	 */
	public void setCount(int count) {
		this.count = count;
	}


	/**
	 * @return The container information for the field descriptor.
	 */
	public String getContainer() {
		return container;
	}


	/**
	 * @param container
	 *            The container information for the field descriptor.
	 */
	public void setContainer(String container) {
		this.container = container;
	}


	/**
	 * @return The number of bytes that this field occupies in the file.
	 */
	public int getRawDataSize() {
		return rawDataSize;
	}


	/**
	 * @param rawDataSize
	 *            The number of bytes that this field occupies in the file.
	 */
	public void setRawDataSize(int rawDataSize) {
		this.rawDataSize = rawDataSize;
	}


	/**
	 * Gets the child field descriptor with the given name.
	 *
	 * @param name
	 *            The name of the child descriptor.
	 *
	 * @return The found field descriptor, or null if no descriptor with that
	 *         name exists.
	 */
	public FieldDescriptor getChild(String name) {

		// A null map means no child was ever added.
		if (children == null) {
			return null;
		}

		return (FieldDescriptor) children.get(name);
	}


	/**
	 * Adds a child field to this field.
	 *
	 * @param field
	 *            The field to add as a child.
	 */
	public void addChild(FieldDescriptor field) {

		if (children == null) {
			// Created lazily, so a leaf field holds no map.
			children = new LinkedHashMap();
		}

		// The key is the child's name at the time it is added; renaming it later does not rekey
		// it. A duplicate name replaces the earlier child but keeps the earlier child's position
		// in iteration order.
		children.put(field.getName(), field);
	}


	/**
	 * @return true if there are children fields, false otherwise.
	 */
	public boolean hasChildren() {
		return children != null && !children.isEmpty();
	}


	/**
	 * Gets an iterator that contains the children fields.
	 *
	 * @return The children fields, or null if there are none.
	 */
	public Iterator getChildren() {

		// Returns null rather than an empty iterator when no child was ever added, so callers must
		// check before iterating.
		if (children == null) {
			return null;
		}

		return children.values().iterator();
	}


	/**
	 * Returns a copy of this field descriptor. Subclasses should override this
	 * method.
	 *
	 * @return The copy of this object.
	 */
	public FieldDescriptor copy() {
		// Subclasses override this so that copies, including children copied by the copy
		// constructor, keep their concrete type.
		return new FieldDescriptor(this);
	}


	/**
	 * Prints the structure of the field descriptor, but not the data, to
	 * standard output. Used for diagnostic purposes.
	 *
	 * @param stream
	 *            Passed on to the children; not written to.
	 * @param prefix
	 *            The prefix string.
	 */
	public void dump(OutputStream stream, String prefix) {
		// A field with children prints as a category showing only name and count. Container and
		// size are printed for leaves only.
		if (hasChildren()) {
			System.out.println(prefix + "Category:" + name);
			System.out.println(prefix + "  instances = " + count);
		} else {
			System.out.println(prefix + "Field:" + name);
			System.out.println(prefix + "  instances = " + count);
			System.out.println(prefix + "  container = " + container);
			System.out.println(prefix + "  raw data size = " + rawDataSize);
		}

		if (children != null) {
			Iterator childiter = children.values().iterator();
			while (childiter.hasNext()) {
				FieldDescriptor child = (FieldDescriptor) childiter.next();
				// Each nesting level adds three spaces of indentation.
				child.dump(stream, prefix + "   ");
			}
		}
	}

}
