// Stand-in for Pumps and Pistons' IndustrialFluid: the fluids its machines move.
package dev.rosenvik.pumpsandpistons.transfer;

public enum IndustrialFluid { CRUDE, PETROL, DIESEL }
