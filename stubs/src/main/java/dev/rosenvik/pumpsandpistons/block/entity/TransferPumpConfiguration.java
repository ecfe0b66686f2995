// Stand-in for Pumps and Pistons' TransferPumpConfiguration: how a transfer pump is driven and who allowed motor drive.
package dev.rosenvik.pumpsandpistons.block.entity;

import java.util.UUID;

public record TransferPumpConfiguration(DriveMode driveMode, UUID motorConsent) {
    public enum DriveMode { MANUAL, MOTOR }
}
