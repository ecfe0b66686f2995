// Stand-in for Pumps and Pistons' FuelType: the refined fuels.
package dev.rosenvik.pumpsandpistons;

public enum FuelType { GASOLINE, DIESEL }
