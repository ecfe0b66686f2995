/*
 * Describes each charger variant's solid shape as axis-aligned boxes in model pixels, 16 per
 * block, and derives from it the block cells the charger occupies, the neighbouring faces it needs
 * for support, its ports, its cable and terminal points, its bounds and its per-cell collision
 * boxes for any of four horizontal facings. Geometry is stored for the NORTH facing and turned on
 * demand in clockwise quarter turns. Point and Box turn about the block centre (8, 8) and Cell
 * turns about the origin cell, so all three agree. Three shared instances are built once, and each
 * constructor checks that the declared cells equal the cells its boxes actually touch.
 */
package com.cynovio.powerworks.vehicle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Immutable geometry profiles for the three charger variants. */
public final class ChargerGeometryProfile {
	public enum Variant {PEDESTAL, URBAN, WALLBOX}

	public enum Facing {NORTH, EAST, SOUTH, WEST}

	public enum Face {
		NORTH, EAST, SOUTH, WEST, DOWN, UP;

		/** Rotates horizontal faces with the charger's horizontal facing; vertical faces stay as they are. */
		public Face rotate(Facing facing) {
			Objects.requireNonNull(facing, "facing");
			// Horizontal faces hold ordinals 0 to 3 in clockwise order, so adding the facing's
			// ordinal modulo 4 turns them: SOUTH (2) under WEST (3) gives 5 % 4 = 1, which is
			// EAST.
			return ordinal() < 4 ? values()[(ordinal() + facing.ordinal()) % 4] : this;
		}
	}

	public record Point(double x, double y, double z) {
		public Point {
			if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
				throw new IllegalArgumentException("Non-finite point");
			}
		}

		public Point rotate(Facing facing) {
			Objects.requireNonNull(facing, "facing");
			var px = x;
			var pz = z;
			// Each pass is one clockwise quarter turn about the block centre: x becomes 16 - z, z
			// takes the old x, and y is unchanged. The pedestal cable origin (14, 11, 7) under
			// EAST takes one pass and becomes (9, 11, 14).
			for (var i = 0; i < facing.ordinal(); i++) {
				// X-right/Z-forward clockwise in Minecraft's X/-Z horizontal plane.
				var nextX = 16.0D - pz;
				pz = px;
				px = nextX;
			}
			return new Point(px, y, pz);
		}

		public Point blocks() {
			// Converts pixels to block units, so (14, 11, 7) becomes (0.875, 0.6875, 0.4375).
			return new Point(x / 16.0D, y / 16.0D, z / 16.0D);
		}
	}

	public record Cell(int x, int y, int z) {
		public Cell rotate(Facing facing) {
			Objects.requireNonNull(facing, "facing");
			var cx = x;
			var cz = z;
			// This is the same quarter turn as in Point.rotate, but about the origin cell: x
			// becomes -z and z becomes x. The wallbox support cell (0, 0, 1) under EAST becomes
			// (-1, 0, 0). negateExact throws ArithmeticException rather than wrapping when z is
			// Integer.MIN_VALUE.
			for (var i = 0; i < facing.ordinal(); i++) {
				var nextX = Math.negateExact(cz);
				cz = cx;
				cx = nextX;
			}
			return new Cell(cx, y, cz);
		}
	}

	/** Axis-aligned solid in model pixels. */
	public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		public Box {
			if (!Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(minZ) || !Double.isFinite(maxX)
					|| !Double.isFinite(maxY) || !Double.isFinite(maxZ) || !(minX < maxX) || !(minY < maxY)
					|| !(minZ < maxZ)) {
				throw new IllegalArgumentException("Box must have finite positive volume");
			}
		}

		public Box rotate(Facing facing) {
			Objects.requireNonNull(facing, "facing");
			var x1 = minX;
			var z1 = minZ;
			var x2 = maxX;
			var z2 = maxZ;
			// Turning the extremes swaps which corner is smaller, so the new minimum x comes from
			// the old maximum z, which keeps min below max. The pedestal base, x 2..14 and z
			// 3..14, becomes x 2..13 and z 2..14 under EAST.
			for (var i = 0; i < facing.ordinal(); i++) {
				var nextX1 = 16.0D - z2;
				var nextX2 = 16.0D - z1;
				z1 = x1;
				z2 = x2;
				x1 = nextX1;
				x2 = nextX2;
			}
			return new Box(x1, minY, z1, x2, maxY, z2);
		}

		public Box translate(double x, double y, double z) {
			return new Box(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
		}

		public double volume() {
			return (maxX - minX) * (maxY - minY) * (maxZ - minZ);
		}

		public List<Cell> occupiedCells() {
			var cells = new ArrayList<Cell>();
			// The lower edge is floored and the upper edge takes ceil minus one, so a box ending
			// exactly on a block boundary does not claim the next block. A box reaching z 16 stays
			// in z cell 0, while the urban top at y 28 spans y cells 0 and 1.
			for (var y = firstCell(minY); y <= lastCell(maxY); y++) {
				for (var x = firstCell(minX); x <= lastCell(maxX); x++) {
					for (var z = firstCell(minZ); z <= lastCell(maxZ); z++) cells.add(new Cell(x, y, z));
				}
			}
			return List.copyOf(cells);
		}

		/** Clips this already-rotated solid to one coordinate-agnostic local block. */
		public Optional<Box> clipToCell(Cell cell) {
			Objects.requireNonNull(cell, "cell");
			// This is the cell's pixel origin. The box is intersected with the 16-pixel cube that
			// starts here, and the result is moved into that cell's local 0..16 frame. For the
			// urban section at y 11.25..27 and cell (0, 1, 0), oy is 16 and the clip keeps local y
			// 0..11.
			var ox = cell.x * 16.0D;
			var oy = cell.y * 16.0D;
			var oz = cell.z * 16.0D;
			var x1 = Math.max(minX, ox);
			var y1 = Math.max(minY, oy);
			var z1 = Math.max(minZ, oz);
			var x2 = Math.min(maxX, ox + 16.0D);
			var y2 = Math.min(maxY, oy + 16.0D);
			var z2 = Math.min(maxZ, oz + 16.0D);
			// The >= test drops overlaps that touch the cell only on a face or an edge, which the
			// Box constructor would reject as having zero volume.
			if (x1 >= x2 || y1 >= y2 || z1 >= z2) return Optional.empty();
			return Optional.of(new Box(x1 - ox, y1 - oy, z1 - oz, x2 - ox, y2 - oy, z2 - oz));
		}

		private static int firstCell(double coordinate) {
			return (int) Math.floor(coordinate / 16.0D);
		}

		private static int lastCell(double coordinate) {
			return (int) Math.ceil(coordinate / 16.0D) - 1;
		}
	}

	/** Support required on the given face of a cell relative to the charger. */
	public record Support(Cell cell, Face face) {
		public Support {
			Objects.requireNonNull(cell, "cell");
			Objects.requireNonNull(face, "face");
		}
	}

	/**
	 * These cells are declared above the profiles because static fields initialise in textual
	 * order and the profiles read them.
	 */
	private static final Cell CENTRAL = new Cell(0, 0, 0);
	private static final Cell UP = new Cell(0, 1, 0);
	private static final Cell RIGHT = new Cell(1, 0, 0);
	private static final Cell RIGHT_UP = new Cell(1, 1, 0);

	/**
	 * The wallbox is raised by this many pixels when its boxes are shifted, and dividing it by 16
	 * gives its mountOffsetY of 0.3 blocks.
	 */
	public static final double WALLBOX_MOUNT_Y_PX = 4.8D;

	/**
	 * Every pedestal box lies within 0..16 on each axis, so the pedestal occupies only the origin
	 * cell, needs no support and has a rear port.
	 */
	public static final ChargerGeometryProfile PEDESTAL = new ChargerGeometryProfile(Variant.PEDESTAL, 0.0D,
			new Point(14.0D, 11.0D, 7.0D), new Point(8.0D, 8.0D, 16.0D),
			List.of(box(2.0D, 0.0D, 3.0D, 14.0D, 2.0D, 14.0D), box(4.0D, 2.0D, 5.0D, 12.0D, 16.0D, 13.0D),
					box(3.0D, 8.0D, 3.0D, 13.0D, 15.0D, 5.0D), box(12.0D, 4.0D, 5.0D, 14.0D, 13.0D, 11.0D),
					box(5.0D, 5.0D, 13.0D, 11.0D, 11.0D, 16.0D)), List.of(), List.of(CENTRAL), List.of(), true);

	/** Urban geometry; requires support on the block below. */
	public static final ChargerGeometryProfile URBAN = new ChargerGeometryProfile(Variant.URBAN, 0.0D,
			new Point(12.5D, 13.1D, 8.5D), new Point(8.0D, 2.5D, 12.55D), urbanBody(),
			urbanAccessory(), List.of(CENTRAL, UP), List.of(new Support(new Cell(0, -1, 0), Face.UP)), true);

	/** Wallbox geometry; requires support on the cells behind it. */
	public static final ChargerGeometryProfile WALLBOX = new ChargerGeometryProfile(Variant.WALLBOX,
			WALLBOX_MOUNT_Y_PX / 16.0D, new Point(12.15D, 9.5D, 12.0D),
			new Point(8.0D, 7.3D, 16.0D), wallboxBody(), shiftWallbox(wallboxAccessory()), List.of(CENTRAL, UP,
					RIGHT, RIGHT_UP), List.of(new Support(new Cell(0, 0, 1), Face.NORTH),
							new Support(new Cell(0, 1, 1), Face.NORTH)), false);

	private final Variant variant;
	private final double mountOffsetY;
	private final Point cableOrigin;
	private final Point rearInlet;
	private final List<Box> body;
	private final List<Box> accessory;
	/**
	 * The declared order fixes part indices. Urban reaches y 28 and so also takes the cell above.
	 * The raised wallbox reaches y 20.8, and one accessory reaches x 16.15, so it also takes the
	 * right cell and the cell above that.
	 */
	private final List<Cell> cells;
	/**
	 * Supports are given for the NORTH facing: urban needs the UP face of the block below, and the
	 * wallbox needs the NORTH face of both cells behind it.
	 */
	private final List<Support> supports;
	private final boolean rearPort;

	private ChargerGeometryProfile(Variant variant, double mountOffsetY, Point cableOrigin, Point rearInlet,
			List<Box> body, List<Box> accessory, List<Cell> cells, List<Support> supports, boolean rearPort) {
		this.variant = Objects.requireNonNull(variant);
		this.mountOffsetY = mountOffsetY;
		this.cableOrigin = cableOrigin;
		this.rearInlet = rearInlet;
		this.body = List.copyOf(body);
		this.accessory = List.copyOf(accessory);
		this.cells = List.copyOf(cells);
		this.supports = List.copyOf(supports);
		this.rearPort = rearPort;
		// The fields must be assigned before this check because fullBoxes reads body and
		// accessory. The sets are compared without regard to order, so the order of the cells is
		// not checked here.
		var actual = new LinkedHashSet<Cell>();
		for (var box : fullBoxes()) actual.addAll(box.occupiedCells());
		if (!actual.equals(new LinkedHashSet<>(cells)))
			throw new IllegalArgumentException("Reserved cells must match actual docked geometry");
	}

	public static ChargerGeometryProfile of(Variant variant) {
		return switch (Objects.requireNonNull(variant)) {
			case PEDESTAL -> PEDESTAL;
			case URBAN -> URBAN;
			case WALLBOX -> WALLBOX;
		};
	}

	public Variant variant() {
		return variant;
	}

	public double mountOffsetY() {
		return mountOffsetY;
	}

	public Point cableOriginPx(Facing facing) {
		return cableOrigin.rotate(facing);
	}

	public Point cableOrigin(Facing facing) {
		return cableOriginPx(facing).blocks();
	}

	public Point rearInletPx(Facing facing) {
		return rearInlet.rotate(facing);
	}

	public Point rearInlet(Facing facing) {
		return rearInletPx(facing).blocks();
	}

	/** Network terminal position in model pixels for the given facing. */
	public Point networkTerminalPx(Facing facing) {
		// The pedestal reuses its rear inlet. Urban uses the centre of the z = 16 face of its
		// origin block, and the wallbox uses the centre of its y = 0 face, both turned to the
		// facing.
		return switch (variant) {
			case PEDESTAL -> rearInlet.rotate(facing);
			case URBAN -> new Point(8.0D, 8.0D, 16.0D).rotate(facing);
			case WALLBOX -> new Point(8.0D, 0.0D, 8.0D).rotate(facing);
		};
	}

	public Cell partCell(int index, Facing facing) {
		// An index outside the declared list throws IndexOutOfBoundsException.
		return cells.get(index).rotate(facing);
	}

	public int partIndex(Cell cell, Facing facing) {
		// This is the inverse of partCell for the same facing and returns -1 for an unoccupied
		// cell. Facing EAST, the wallbox's RIGHT cell lies at (0, 0, 1), which is index 2.
		return occupiedCells(facing).indexOf(cell);
	}

	public List<Cell> occupiedCells(Facing facing) {
		return cells.stream().map(c -> c.rotate(facing)).toList();
	}

	public List<Support> requiredSupports(Facing facing) {
		// Cell and face turn together, so the support still faces the charger: the wallbox's (0,
		// 0, 1) NORTH under EAST becomes (-1, 0, 0) EAST.
		return supports.stream().map(s -> new Support(s.cell.rotate(facing), s.face.rotate(facing))).toList();
	}

	/** Only {@link #CENTRAL} has ports: its bottom face and, where present, its rear face. */
	public boolean isPhysicalPort(Cell cell, Face face, Facing facing) {
		Objects.requireNonNull(cell, "cell");
		Objects.requireNonNull(face, "face");
		Objects.requireNonNull(facing, "facing");
		// CENTRAL turns to itself, so only the rear face needs turning, and it is SOUTH turned by
		// the facing, for example WEST when facing EAST. DOWN is a port at every facing.
		return cell.equals(CENTRAL) && (face == Face.DOWN
				|| (rearPort && face == Face.SOUTH.rotate(facing)));
	}

	public Box bounds(Facing facing) {
		return envelope(fullBoxes()).rotate(facing);
	}

	/** Accepted model bounds, leaving out the wallbox and urban support volumes. */
	public Box acceptedModelBounds(Facing facing) {
		// The urban case leaves out the stand boxes added in urbanBody. The wallbox case is a
		// fixed box starting at the 4.8-pixel mount height, and only bracket boxes lie below that
		// height.
		var source = switch (variant) {
			case WALLBOX -> box(2.0D, 4.8D, 11.25D, 16.15D, 20.8D, 16.0D);
			case URBAN -> envelope(acceptedUrbanBoxes());
			case PEDESTAL -> envelope(fullBoxes());
		};
		return source.rotate(facing);
	}

	public List<Box> collisionBoxes(Facing facing, Cell cell) {
		return collisionBoxes(facing, cell, true);
	}

	public List<Box> collisionBoxes(Facing facing, Cell cell, boolean docked) {
		Objects.requireNonNull(cell, "cell");
		Objects.requireNonNull(facing, "facing");
		// The cell is given in turned coordinates relative to the charger. A cell the charger does
		// not occupy gets an empty list at once.
		if (partIndex(cell, facing) < 0) return List.of();
		var result = new ArrayList<Box>();
		// A docked charger adds the accessory boxes to the body. Each box is turned before
		// clipping, so the results are in the cell's local 0..16 pixel frame.
		for (var box : docked ? fullBoxes() : body) box.rotate(facing).clipToCell(cell).ifPresent(result::add);
		return List.copyOf(result);
	}

	private List<Box> fullBoxes() {
		var result = new ArrayList<>(body);
		result.addAll(accessory);
		return List.copyOf(result);
	}

	private static Box envelope(List<Box> boxes) {
		// Builds the smallest box holding all the given boxes. An empty list throws
		// NoSuchElementException from orElseThrow.
		return new Box(boxes.stream().mapToDouble(Box::minX).min().orElseThrow(),
				boxes.stream().mapToDouble(Box::minY).min().orElseThrow(),
				boxes.stream().mapToDouble(Box::minZ).min().orElseThrow(),
				boxes.stream().mapToDouble(Box::maxX).max().orElseThrow(),
				boxes.stream().mapToDouble(Box::maxY).max().orElseThrow(),
				boxes.stream().mapToDouble(Box::maxZ).max().orElseThrow());
	}

	private static Box box(double x1, double y1, double z1, double x2, double y2, double z2) {
		return new Box(x1, y1, z1, x2, y2, z2);
	}

	private static List<Box> shiftWallbox(List<Box> boxes) {
		return boxes.stream().map(b -> b.translate(0.0D, WALLBOX_MOUNT_Y_PX, 0.0D)).toList();
	}

	private static List<Box> wallboxBody() {
		// Only the accepted body is raised. The bracket boxes added below are already in mounted
		// coordinates and reach down to y 0.
		var body = new ArrayList<>(shiftWallbox(acceptedWallboxBody()));
		// Support bracket volumes below and behind the shifted body.
		body.add(box(7.55D, 6.85D, 13.6D, 8.45D, 7.75D, 16.0D));
		body.add(box(7.55D, 0.7D, 13.55D, 8.45D, 7.75D, 14.45D));
		body.add(box(6.8D, 0.0D, 6.8D, 9.2D, 1.25D, 9.2D));
		body.add(box(7.55D, 0.7D, 8.0D, 8.45D, 1.25D, 14.45D));
		return List.copyOf(body);
	}

	private static List<Box> urbanBody() {
		// The stand boxes added here are missing from acceptedUrbanBoxes, which keeps them out of
		// acceptedModelBounds but not out of cells or collisions.
		var body = new ArrayList<>(acceptedUrbanBody());
		// Lower rear and stand volumes.
		body.add(box(7.45D, 1.95D, 12.55D, 8.55D, 3.05D, 16.0D));
		body.add(box(7.45D, 1.95D, 15.1D, 8.55D, 8.55D, 16.0D));
		body.add(box(6.8D, 6.8D, 15.0D, 9.2D, 9.2D, 16.0D));
		return List.copyOf(body);
	}

	private static List<Box> acceptedUrbanBoxes() {
		var boxes = new ArrayList<>(acceptedUrbanBody());
		boxes.addAll(urbanAccessory());
		return List.copyOf(boxes);
	}

	private static List<Box> acceptedUrbanBody() {
		return List.of(box(3.0D, 0.0D, 3.0D, 13.0D, 1.5D, 13.0D), box(4.0D, 1.5D, 4.8D, 12.0D, 10.0D, 12.0D),
				box(4.125D, 10.0D, 4.8D, 11.875D, 11.25D, 12.0D), box(4.0D, 11.25D, 4.8D, 12.0D, 27.0D, 12.0D),
				box(4.0D, 1.5D, 4.0D, 5.0D, 10.0D, 4.8D), box(4.0D, 11.25D, 4.0D, 5.0D, 27.0D, 4.8D),
				box(11.0D, 1.5D, 4.0D, 12.0D, 10.0D, 4.8D), box(11.0D, 11.25D, 4.0D, 12.0D, 27.0D, 4.8D),
				box(4.0D, 27.0D, 4.0D, 12.0D, 28.0D, 12.0D), box(5.0D, 1.5D, 4.0D, 11.0D, 10.0D, 4.8D),
				box(4.0D, 10.0D, 3.95D, 12.0D, 11.25D, 4.8D), box(4.0D, 10.0D, 4.8D, 4.125D, 11.25D, 12.0D),
				box(11.875D, 10.0D, 4.8D, 12.0D, 11.25D, 12.0D), box(5.0D, 11.25D, 4.0D, 11.0D, 13.5D, 4.8D),
				box(5.0D, 19.5D, 4.0D, 11.0D, 27.0D, 4.8D), box(5.0D, 13.5D, 4.0D, 5.75D, 19.5D, 4.8D),
				box(10.25D, 13.5D, 4.0D, 11.0D, 19.5D, 4.8D), box(5.75D, 13.5D, 4.1D, 10.25D, 19.5D, 4.8D),
				box(6.65D, 14.3D, 4.035D, 9.35D, 17.4D, 4.125D), box(6.5D, 18.25D, 4.035D, 8.9D, 18.8D, 4.125D),
				box(9.25D, 18.3D, 4.035D, 9.85D, 18.9D, 4.125D),
				box(6.85D, 12.0D, 3.88D, 9.15D, 12.85D, 4.125D),
				box(7.4D, 2.35D, 3.88D, 10.4D, 3.95D, 4.125D), box(6.0D, 4.25D, 11.95D, 10.0D, 8.25D, 12.08D),
				box(6.5D, 1.65D, 11.9D, 9.5D, 3.55D, 12.3D), box(7.15D, 2.0D, 12.25D, 8.85D, 3.0D, 12.55D),
				box(12.0D, 14.0D, 5.0D, 12.45D, 18.15D, 8.45D),
				box(12.35D, 17.55D, 5.35D, 12.9D, 18.0D, 8.1),
				box(12.35D, 14.35D, 5.35D, 12.9D, 14.8D, 8.1),
				box(11.95D, 12.65D, 8.0D, 12.5D, 13.55D, 9.0D));
	}

	private static List<Box> urbanAccessory() {
		return List.of(box(12.3D, 15.6D, 6.0D, 13.05D, 16.7D, 7.2D), box(12.95D, 14.8D, 5.6D, 14.2D, 17.8D, 7.8D),
				box(14.15D, 15.1D, 6.0D, 14.85D, 16.7D, 7.4D),
				box(14.2D, 14.5D, 6.7D, 14.85D, 15.1D, 7.4D), box(12.35D, 7.7D, 8.15D, 13.05D, 13.3D, 8.85D),
				box(12.35D, 6.9D, 8.15D, 13.05D, 7.7D, 8.85D),
				box(13.05D, 6.55D, 8.15D, 14.25D, 7.25D, 8.85D),
				box(14.25D, 6.9D, 8.15D, 14.95D, 7.7D, 8.85D),
				box(14.25D, 7.7D, 8.15D, 14.95D, 14.2D, 8.85D),
				box(14.2D, 14.2D, 7.4D, 14.95D, 14.8D, 8.85D));
	}

	private static List<Box> acceptedWallboxBody() {
		return List.of(box(2.5D, 0.5D, 15.25D, 13.5D, 15.5D, 16.0D), box(2.25D, 0.25D, 14.95D, 13.75D, 15.6D, 15.6D),
				box(2.0D, 6.1D, 12.7D, 14.0D, 15.1D, 15.35D),
				box(2.55D, 15.1D, 12.85D, 13.45D, 16.0D, 15.35D),
				box(2.45D, 6.15D, 12.4D, 13.55D, 15.45D, 13.2D),
				box(2.0D, 0.0D, 12.7D, 14.0D, 6.1D, 15.35D),
				box(2.4D, 0.45D, 12.35D, 13.6D, 5.7D, 13.0D),
				box(2.15D, 5.8D, 12.05D, 13.85D, 6.8D, 12.85D),
				box(3.4D, 10.6D, 12.05D, 12.4D, 13.8D, 12.65D),
				box(4.05D, 11.85D, 12.0D, 7.8D, 12.75D, 12.2D),
				box(9.2D, 11.0D, 12.0D, 11.5D, 13.35D, 12.2D),
				box(3.05D, 1.2D, 12.0D, 5.35D, 3.5D, 12.55D), box(10.7D, 1.1D, 12.12D, 11.45D, 2.0D, 12.6D),
				box(13.8D, 1.5D, 13.45D, 14.1D, 4.75D, 14.85D),
				box(11.45D, 4.05D, 12.0D, 12.8D, 5.35D, 12.85D),
				box(13.7D, 10.2D, 13.0D, 15.15D, 13.6D, 14.75D),
				box(14.35D, 11.95D, 12.75D, 15.45D, 13.1D, 13.5D),
				box(15.2D, 12.05D, 13.08D, 15.5D, 12.55D, 13.45D));
	}

	private static List<Box> wallboxAccessory() {
		// These boxes are in unraised coordinates. WALLBOX raises them by the mount height, and
		// the box reaching x 16.15 puts part of the charger in the right-hand cell.
		return List.of(box(11.7D, 4.1D, 11.75D, 12.55D, 5.15D, 12.6D),
				box(11.7D, 1.8D, 11.75D, 12.55D, 4.1D, 12.6D), box(12.05D, 0.85D, 11.75D, 13.05D, 1.8D, 12.6D),
				box(12.7D, 0.25D, 11.75D, 15.0D, 0.85D, 12.6D),
				box(14.6D, 0.85D, 11.75D, 15.5D, 1.8D, 12.6D),
				box(15.2D, 1.8D, 11.75D, 16.05D, 8.1D, 12.6D), box(15.05D, 8.1D, 11.75D, 16.05D, 9.0D, 12.6D),
				box(14.8D, 9.0D, 11.5D, 16.15D, 11.25D, 12.85D),
				box(14.45D, 11.25D, 11.25D, 15.7D, 12.2D, 12.8D),
				box(14.1D, 12.2D, 11.3D, 15.05D, 12.75D, 13.1D),
				box(14.0D, 12.75D, 12.35D, 14.9D, 13.15D, 13.7D));
	}
}
