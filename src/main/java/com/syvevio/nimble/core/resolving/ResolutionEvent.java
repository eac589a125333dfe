/*
 * Base event holding a resolution stage, a nesting depth and a comment. A static table of space
 * strings turns the depth into the indent for rendered events.
 */
package com.syvevio.nimble.core.resolving;

class ResolutionEvent {
	private static String[] spaces = new String[100];
	private int depth;
	private String comment;

	static {
		// Fills spaces[i] with exactly i spaces, for i from 0 to 99.
		StringBuffer b = new StringBuffer(100);
		for (int i =0; i < spaces.length; i++) {
			spaces[i] = b.toString();
			b.append(" ");
		}
	}
	public static String pad(int i) {
		// Depths outside 0..99 render as the number plus "!! ", so 120 gives "120!! " rather than
		// failing.
		return (i >= 0  && i < spaces.length) ? spaces[i] : "" + i + "!! ";
	}
	private ResolutionStage stage;

	public ResolutionEvent(ResolutionStage stage, int depth, String comment) {
		this.stage = stage;
		this.depth = depth;
		this.comment = comment;
	}
	protected String indent() {
		return pad(depth);
	}
	public ResolutionEvent(ResolutionStage stage, int depth) {
		this(stage, depth, "");
	}
	public int getDepth() {
		return this.depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public String getComment() {
		return this.comment;
	}

	public ResolutionStage getStage() {
		return stage;
	}

}
