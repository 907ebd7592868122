package com.peldador.kicauburungkutilangribut;

final class ViewAttrs {
	private ViewAttrs() {
	}

	static final class Styleable {
		/** Indexes: 0 fitTo, 1 heightRatio, 2 parentId, 3 widthRatio (attrs.xml). */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable() {
		}
	}
}
