/*
 * Holds the expected values that the final 26.2 checks compare against; no value here is computed
 * at runtime. CORE_BRIDGES serves two purposes: Final26_2RuntimeAdmission.core reads and hashes
 * exactly the files named by its keys, and Final26_2Qualification.coreBytes then compares the
 * result with the whole map. CORE_OWNER_SEAL and PUMPS are read only through
 * Final26_2Qualification, which checks their shape, and for PUMPS rejects any legacy value, before
 * any comparison is made. All members are package-private static constants, so only code in this
 * package can read them.
 */
package com.cynovio.powerworks.compat;

import java.util.Map;

/** Pinned SHA-256 digests of the Core bridge classes and the P&P jars. */
final class Final26_2OwnerInputs {
    /**
     * No code in this document compares this seal with any bytes;
     * Final26_2Qualification.coreSelector only requires it to pass digest(), meaning exactly 64
     * uppercase hex digits. If it fails that check, coreSelector returns false for every version.
     * That makes the final branch of IntegratedCoreQualification.qualified and
     * Final26_2RuntimeAdmission.core reject Core, and requirePumps then passes false as
     * finalCoreAdmitted. The value must stay uppercase because digest() matches [A-F0-9]{64}; a
     * lowercase copy would quietly turn admission off instead of throwing.
     */
    static final String CORE_OWNER_SEAL
            = "5430EDA97D240E6C096BAB1102253BB8157E2532552E2D03EC17FBD47B777942";

    /**
     * Each key is a slash-separated class-file path resolved with findPath inside the automobility
     * container, and each value is the uppercase SHA-256 hex of that file. Nested classes have
     * their own entries under their $-suffixed class-file names. core() hashes every key into a
     * TreeMap, and coreBytes then requires Map.equals with this map, so a single differing byte
     * fails the check. A file missing from the container returns false before the comparison.
     * Map.ofEntries throws on a duplicate key or null, so a repeated entry fails class
     * initialisation. coreSelector rejects an empty map, so clearing the map cannot let the check
     * pass with nothing to compare.
     */
    static final Map<String, String> CORE_BRIDGES = Map.ofEntries(
            Map.entry("io/github/foundationgames/automobility/automobile/AutomobileData.class",
                    "61400EB4A5E7A1CADDFBA2F2174D6E2E29F4DCF3719D37A227151B25B1F21F88"),
            Map.entry("io/github/foundationgames/automobility/automobile/AutomobileEngine$EngineModel.class",
                    "5B5DA5655CCF782F0F51FBDF746338D60C034B307959D92A25D46D791BF29770"),
            Map.entry("io/github/foundationgames/automobility/automobile/AutomobileEngine$ExhaustPos.class",
                    "DFB81F622D0564D9873DDC3EF0A7EDCB0E15F6DF89F1C1295AC021ABBF8E7A92"),
            Map.entry("io/github/foundationgames/automobility/automobile/AutomobileEngine.class",
                    "34BFD978D5C3167168F68DD90BB39B841376CD80EA98B09ED241C2B26474A639"),
            Map.entry("io/github/foundationgames/automobility/automobile/AutomobileFrame$FrameModel.class",
                    "6B5737181013DEAC0744B11AAC76D0172723F01A338B2A12F7F98B9C8327CC2B"),
            Map.entry("io/github/foundationgames/automobility/automobile/AutomobileFrame$Hitbox.class",
                    "4ABC7A5D29E94B0DEF399174265752369B4711D74E3ECEC7792F3C60BBAC7DE6"),
            Map.entry("io/github/foundationgames/automobility/automobile/AutomobileFrame.class",
                    "B9AE13F239DB26554399FDA8E9EB5171D48B7D14C83D01665FCF2B29C6B8D96C"),
            Map.entry("io/github/foundationgames/automobility/automobile/AutomobileWheel$WheelModel.class",
                    "98FEE0FBC28546ACCC41D6E507C7C87BC23DA1A4FEE13C8E6861C64F31DCCCDE"),
            Map.entry("io/github/foundationgames/automobility/automobile/AutomobileWheel.class",
                    "6FBEFA6299A5FD611D02CFC9EE0E1AB67BC97B68B305E66220EF668448971930"),
            Map.entry("io/github/foundationgames/automobility/automobile/WheelBase$WheelEnd.class",
                    "0EEF19E0CBAB91D43FC943AAC09969974AF29DCC04DE4946F37F698C41C97788"),
            Map.entry("io/github/foundationgames/automobility/automobile/WheelBase$WheelPos.class",
                    "251758108484B27AB57689F6D4BAFBCD6F9D88E27E346E951F0F8EDED48C5604"),
            Map.entry("io/github/foundationgames/automobility/automobile/WheelBase$WheelSide.class",
                    "EFF8AFED7751EA198F09B7082A52D9ED66210535468E1EA4604819ADEFF64C9D"),
            Map.entry("io/github/foundationgames/automobility/automobile/WheelBase.class",
                    "D7BCBD162009CBAACAC6769FDB3BCC7AB3272108F28236FC23765B804639EE66"),
            Map.entry("io/github/foundationgames/automobility/automobile/engine/VehicleIgnition.class",
                    "D27E0D10D814A50304F2CE049D2FE342117935D4CEB46C033354011F03B79088"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageEngineTransferAccess$Authority.class",
                    "E5F568E0079A301144FF80A28306AC52B04BDA22B4C9A29B54F5F1A6FB699966"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageEngineTransferAccess.class",
                    "39E7A1B9EFB80EFC1EADA0B3F1173D2165BC45C5CE449E4BC6CD0DC1382AB4D8"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageEngineTransferParticipant$EngineFence.class",
                    "405DE6881AC14026BDE1247B867B089A2B51CAF02637D98EC45DD8D57350D28D"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageEngineTransferParticipant$Exchange.class",
                    "6FCD7ECF1B7D0B2F50E122C58404973803C0B6EB8E577D71D11684A0E8E3DD72"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageEngineTransferParticipant$Input.class",
                    "292929B914F945B87F7EB6D8B07771B40930ECA3A27F6E3D2BE0873F3813E3FA"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageEngineTransferParticipant$Origin.class",
                    "390AFB24DB118F7B826F715F0C9CBF06DA7D04622B769D112D359C701BFBFAEA"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageEngineTransferParticipant$OwnerPlan.class",
                    "36A800599146E8D37FF4DC11F6B19EE73EE70C9C1C95E016C3145F1C7D5ED512"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageEngineTransferParticipant$Planning.class",
                    "9118975D422B690362B6FCB969E0479F8A1B597673F71D3EE92F875C2CE1C1C8"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageEngineTransferParticipant$Preparation.class",
                    "861FA1033CCA219AA9161E19C67538DE7512645BEAD9B3A3C135F4EC5EA03AAB"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageEngineTransferParticipant$Prepared.class",
                    "3AC3390239AA49989677EB045F89A98FFDC706ECE5D33B2CC792669897D6E49A"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageEngineTransferParticipant$Preview.class",
                    "AA343FFA00CFDDFACF6EE662448ACB5F586C2951EBD03C25DC59AAEDA8EB1582"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageEngineTransferParticipant$Reason.class",
                    "0139E001968D4D8063EE339F3CDF19628A2377ACBC98037C74EC418FBBE4F883"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageEngineTransferParticipant$Request.class",
                    "BAE3D9993A5C55946121EB3311A5256ADF8C8D3586673FB5CFEC7A431C767263"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageEngineTransferParticipant.class",
                    "575A3A7F2204C44281802A12E9963A7AD02E6CF477E5664270348AF81169B055"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageTransferAccess$Authority.class",
                    "4EB89B0C5FD7FDB7A4ED6149F9C8EAB5903263A8ECD37E1D9F5E11E83507ECD1"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageTransferAccess.class",
                    "05AA709CE6252031EDD7D77159073C057091A7908EB529FC321A0B8ADF6BAF31"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageTransferParticipant$Decision.class",
                    "160396F98EF52CADC1F022FAED661207C3EAE23FB142A0BCE3C8D32BE2F540DD"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageTransferParticipant$Fence.class",
                    "6ED12B3B560707AA9E055F11CFDF07C6D937719A5727C84E4AEBA939A6F55496"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageTransferParticipant$Inspection.class",
                    "CA87D7749E17E9608B629003927F630D2C1777103E7AF6340821F7DF0167E4F1"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageTransferParticipant$Operation.class",
                    "3AF2634C07CEAF33E462438C6E239DD93ADFF83F47072F78CEA61DA845BE9930"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageTransferParticipant$Preparation.class",
                    "961FDB7F08D5DD5396A80CEF4E21D5F169204733B3E949E81E42CB310AB75970"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageTransferParticipant$Prepared.class",
                    "090A55430D77F6B036F1091CCB1B575A9889035FE01F0E64FDF39ABD796C73C3"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageTransferParticipant$Request.class",
                    "00C0AA077167EA34F2C34563F6CE0A4416D7FC73BDC00AC30247E1EAF6A7BBE4"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageTransferParticipant$Verdict.class",
                    "BC4F3C317C59C03BACEBB11C9E3866FDB776A748B44FE91BFAE1BACA61CDE5A4"),
            Map.entry("io/github/foundationgames/automobility/automobile/garage/GarageTransferParticipant.class",
                    "0528A90731F1A9CE6B414A376100883D18EE597D0A9C7800BC5904E8C55798EC"),
            Map.entry("io/github/foundationgames/automobility/block/entity/AutomobileAssemblerBlockEntity.class",
                    "46C5D0F56DF312C3C4BA1D8FAD62C9A4BD01FBE23CE2D69D8DDF7D57686CD821"),
            Map.entry("io/github/foundationgames/automobility/entity/AutomobileEntity$Displacement.class",
                    "723165F0912B735871D338818B4C13ED3C1E8B5CC120CC0D987C3779903C6FFA"),
            Map.entry("io/github/foundationgames/automobility/entity/AutomobileEntity$IncomingCollision.class",
                    "DD8B2D4392B2C70B6AB1245B8FA704591327C9D3935531A20F01BB6F89E46751"),
            Map.entry("io/github/foundationgames/automobility/entity/AutomobileEntity$Input.class",
                    "07132AF5B57540F5ECECAFDCB2491B188C04C03ED869770AB66CD7AD2E03564C"),
            Map.entry("io/github/foundationgames/automobility/entity/AutomobileEntity.class",
                    "F991FBC7B9236F83D76AB62125624C9B5D0097D5683022F7D10523700FE8284B"),
            Map.entry("io/github/foundationgames/automobility/entity/AutomobilityEntities.class",
                    "672D9B9A3E20BBC4ABF4AE03942948E9121DAE18C0A9DCF08BD6121B56A3F213"),
            Map.entry("io/github/foundationgames/automobility/entity/HitboxEntity.class",
                    "A2550444B0E89DB3A082FC0831824A3A77679840481879714CFFFA0A43977A5F"),
            Map.entry("io/github/foundationgames/automobility/item/AutomobileEngineItem.class",
                    "4D1BA4D856026606BFB6C790C70F3BE7F46A558D1C91E2A2C6B30BA2A61E329C"),
            Map.entry("io/github/foundationgames/automobility/item/AutomobileItem.class",
                    "6261172988FF6729961694A9DC30A5DF1B81EF600047B88F1CCD85ED2A8E74E2"),
            Map.entry("io/github/foundationgames/automobility/item/AutomobilityItems.class",
                    "5FC509124FAE22630B87351343C689A4074FD55E061FA04B943C19E9CFB96598"),
            Map.entry("io/github/milkucha/momentum/api/ExternalEngineDriveApi$DriveState.class",
                    "4A6CD59B94A3E1AC969D74CABF5AD1A1C82495DCCAF29A7B4D8FC73C3DEDBFA3"),
            Map.entry("io/github/milkucha/momentum/api/ExternalEngineDriveApi.class",
                    "A06E7801C1596855184544F4B6BD54AB36BB1E7AFB08F1A29D5ACA461D4C36EF"),
            Map.entry("io/github/milkucha/momentum/network/PhysicsContract.class",
                    "E78F335E78FB83729E5FC62229C1EA47E64658C586D97CFF45DCA84EDAD7BB00"));

    /**
     * The arguments are positional in PumpsInput's order: parent jar hash, embedded jar hash,
     * owner seal. Swapping two of them still compiles but makes admission fail. requirePumps
     * compares the first with the SHA-256 of the whole pumps_and_pistons jar file, and the second
     * with the hash of the NESTED entry read out of that jar. The third is only shape-checked and
     * must differ from LEGACY_OWNER_SEAL. validPumps also rejects any value equal to a legacy
     * constant, so reusing a legacy hash here makes pumpsBound false and closes the final path in
     * requirePumps.
     */
    static final Final26_2Qualification.PumpsInput PUMPS = new Final26_2Qualification.PumpsInput(
            "016D498EBB79F4C0901DD788312AE0AB3686357CC676C6E2918DDDCFBC669223",
            "2B54EBFF39FD19C5C62AD75C72299E833D9BE7CF3D4E0DCBE374B2B68D598D08",
            "3E96BF8FB2F99C0C02B3A314FA7DF3ACB8555042EF13F67E288206A645DC69C9");

    /**
     * Blocks instantiation; the class is package-private and holds only static constants.
     */
    private Final26_2OwnerInputs() {}
}
