/*
 * Holds named integer values for other code to read: a long run of int constants written in
 * hexadecimal, most between 0 and 0x4a, then int arrays whose decimal entries fall in two bands,
 * one just above 16.8 million and one just above 2.13 billion. Nothing here computes anything;
 * every member is a public static final field read directly through the class name. The scalar
 * constants are compile-time constants, so readers embed their values when compiled, while the
 * arrays are built when the class is first initialized.
 */
package app.ids;

/**
 * Declared final, so it cannot be subclassed; every member is static, so callers reach each value
 * as ResourceIds.NAME without creating an instance.
 */
public final class ResourceIds {

    /**
     * Each static final int here with a literal initializer is a constant variable in the Java
     * sense, so javac copies its value into every class that reads it; after changing a number
     * here, every class that uses it must be recompiled or it keeps the old value. Reading one of
     * these fields also does not trigger initialization of this class.
     */
    public static final int A = 0x0000000a;
    /**
     * The uppercase 0-suffixed names rise by exactly one from A0 = 3 to Z0 = 0x1c = 28 with no
     * gap, so inserting or renumbering one of them shifts that run; checking neighbours such as B0
     * = 4 and C0 = 5 shows the pattern.
     */
    public static final int A0 = 0x00000003;
    /**
     * Zero is shared by many names, among them A1, C5, G3, W, b and m, so a value of 0 alone does
     * not identify which constant produced it.
     */
    public static final int A1 = 0x00000000;
    /**
     * Values are not unique across names: A2 and A4 both hold 0x0c = 12, and the same pairing
     * holds for B2/B4 (13), C2/C4 (14) and so on up to H2/H4 (0x13 = 19). Two names with one value
     * cannot both be case labels in the same switch, since javac rejects duplicate case labels.
     * The pairing ends at I: I2 is 0x15 = 21 while I4 is 0x14 = 20.
     */
    public static final int A2 = 0x0000000c;
    public static final int A3 = 0x00000007;
    public static final int A4 = 0x0000000c;
    public static final int A6 = 0x00000005;
    /**
     * Hex literal 0x39 is 57. The uppercase 7-suffixed names climb from A7 = 57 to F7 = 0x3e = 62,
     * then jump to G7 = 0x41 = 65, skipping 63 and 64, and continue one by one up to P7 = 0x4a =
     * 74.
     */
    public static final int A7 = 0x00000039;
    public static final int B = 0x0000000b;
    public static final int B0 = 0x00000004;
    public static final int B1 = 0x00000001;
    public static final int B2 = 0x0000000d;
    public static final int B3 = 0x00000008;
    public static final int B4 = 0x0000000d;
    public static final int B6 = 0x00000006;
    public static final int B7 = 0x0000003a;
    public static final int C = 0x0000000c;
    public static final int C0 = 0x00000005;
    public static final int C2 = 0x0000000e;
    public static final int C3 = 0x00000009;
    public static final int C4 = 0x0000000e;
    public static final int C5 = 0x00000000;
    public static final int C6 = 0x00000007;
    public static final int C7 = 0x0000003b;
    public static final int D = 0x0000000d;
    public static final int D0 = 0x00000006;
    public static final int D1 = 0x00000000;
    public static final int D2 = 0x0000000f;
    public static final int D3 = 0x0000000a;
    public static final int D4 = 0x0000000f;
    public static final int D5 = 0x00000001;
    public static final int D6 = 0x00000008;
    public static final int D7 = 0x0000003c;
    public static final int E = 0x0000000e;
    public static final int E0 = 0x00000007;
    public static final int E1 = 0x00000001;
    public static final int E2 = 0x00000010;
    public static final int E4 = 0x00000010;
    public static final int E5 = 0x00000002;
    public static final int E6 = 0x00000009;
    public static final int E7 = 0x0000003d;
    public static final int F = 0x0000000f;
    public static final int F0 = 0x00000008;
    public static final int F1 = 0x00000002;
    public static final int F2 = 0x00000011;
    public static final int F4 = 0x00000011;
    public static final int F5 = 0x00000003;
    public static final int F6 = 0x0000000a;
    public static final int F7 = 0x0000003e;
    public static final int G = 0x00000010;
    public static final int G0 = 0x00000009;
    public static final int G1 = 0x00000003;
    public static final int G2 = 0x00000012;
    public static final int G3 = 0x00000000;
    public static final int G4 = 0x00000012;
    public static final int G5 = 0x00000004;
    public static final int G6 = 0x0000000b;
    public static final int G7 = 0x00000041;
    public static final int H = 0x00000011;
    public static final int H0 = 0x0000000a;
    public static final int H1 = 0x00000004;
    public static final int H2 = 0x00000013;
    public static final int H3 = 0x00000001;
    public static final int H4 = 0x00000013;
    public static final int H5 = 0x00000005;
    public static final int H6 = 0x0000000c;
    public static final int H7 = 0x00000042;
    public static final int I = 0x00000012;
    public static final int I0 = 0x0000000b;
    public static final int I1 = 0x00000005;
    /**
     * I2 = 0x15 = 21 is one higher than I4 = 0x14 = 20, and each later 2-suffixed uppercase name
     * up to L stays one above its 4-suffixed partner (J2 = 22, J4 = 21; K2 = 23, K4 = 22).
     */
    public static final int I2 = 0x00000015;
    public static final int I3 = 0x00000002;
    public static final int I4 = 0x00000014;
    public static final int I5 = 0x00000006;
    public static final int I6 = 0x0000000d;
    public static final int I7 = 0x00000043;
    public static final int J = 0x00000013;
    public static final int J0 = 0x0000000c;
    public static final int J1 = 0x00000006;
    public static final int J2 = 0x00000016;
    public static final int J3 = 0x00000003;
    public static final int J4 = 0x00000015;
    public static final int J5 = 0x00000007;
    public static final int J6 = 0x0000000e;
    public static final int J7 = 0x00000044;
    public static final int K = 0x00000014;
    public static final int K0 = 0x0000000d;
    public static final int K1 = 0x00000007;
    public static final int K2 = 0x00000017;
    public static final int K4 = 0x00000016;
    public static final int K5 = 0x00000008;
    public static final int K6 = 0x0000000f;
    public static final int K7 = 0x00000045;
    public static final int L = 0x00000015;
    public static final int L0 = 0x0000000e;
    public static final int L1 = 0x00000008;
    public static final int L3 = 0x00000000;
    public static final int L4 = 0x00000017;
    public static final int L5 = 0x00000009;
    public static final int L6 = 0x00000010;
    public static final int L7 = 0x00000046;
    public static final int M = 0x00000016;
    public static final int M0 = 0x0000000f;
    public static final int M1 = 0x00000009;
    /**
     * M2 drops back to 0 after K2 = 0x17 = 23, and the following 2-suffixed names count up again:
     * N2 = 1, O2 = 2, P2 = 3, Q2 = 4, R2 = 5.
     */
    public static final int M2 = 0x00000000;
    public static final int M3 = 0x00000001;
    public static final int M4 = 0x00000018;
    public static final int M6 = 0x00000011;
    public static final int M7 = 0x00000047;
    public static final int N = 0x00000017;
    public static final int N0 = 0x00000010;
    public static final int N1 = 0x0000000a;
    public static final int N2 = 0x00000001;
    public static final int N4 = 0x00000019;
    public static final int N5 = 0x00000000;
    public static final int N6 = 0x00000012;
    public static final int N7 = 0x00000048;
    public static final int O = 0x00000018;
    public static final int O0 = 0x00000011;
    public static final int O1 = 0x0000000b;
    public static final int O2 = 0x00000002;
    public static final int O3 = 0x00000000;
    public static final int O4 = 0x0000001a;
    public static final int O6 = 0x00000013;
    public static final int O7 = 0x00000049;
    public static final int P = 0x00000019;
    public static final int P0 = 0x00000012;
    public static final int P1 = 0x0000000c;
    public static final int P2 = 0x00000003;
    public static final int P3 = 0x00000001;
    public static final int P4 = 0x0000001b;
    public static final int P6 = 0x00000014;
    public static final int P7 = 0x0000004a;
    public static final int Q = 0x0000001a;
    public static final int Q0 = 0x00000013;
    public static final int Q1 = 0x0000000f;
    public static final int Q2 = 0x00000004;
    public static final int Q4 = 0x0000001c;
    public static final int Q6 = 0x00000015;
    public static final int R = 0x0000001b;
    public static final int R0 = 0x00000014;
    public static final int R1 = 0x00000010;
    public static final int R2 = 0x00000005;
    public static final int R3 = 0x00000000;
    public static final int R4 = 0x0000001d;
    public static final int R5 = 0x00000000;
    public static final int R6 = 0x00000016;
    /**
     * After P7 = 0x4a, the 7-suffixed uppercase run restarts at 0: R7 = 0, S7 = 1 and T7 = 2.
     */
    public static final int R7 = 0x00000000;
    public static final int S0 = 0x00000015;
    public static final int S3 = 0x00000001;
    public static final int S4 = 0x00000020;
    public static final int S5 = 0x00000001;
    public static final int S6 = 0x00000017;
    public static final int S7 = 0x00000001;
    public static final int T0 = 0x00000016;
    public static final int T1 = 0x00000000;
    public static final int T2 = 0x00000000;
    public static final int T4 = 0x00000021;
    public static final int T5 = 0x00000002;
    public static final int T6 = 0x00000018;
    public static final int T7 = 0x00000002;
    public static final int U0 = 0x00000017;
    public static final int U2 = 0x00000002;
    public static final int U4 = 0x00000022;
    public static final int U5 = 0x00000003;
    public static final int U6 = 0x00000019;
    public static final int V0 = 0x00000018;
    public static final int V2 = 0x00000004;
    public static final int V3 = 0x00000000;
    public static final int V4 = 0x00000023;
    public static final int V5 = 0x00000004;
    public static final int V6 = 0x0000001a;
    /**
     * The bare uppercase letters from A = 10 through R = 0x1b = 27 rise by one each; W restarts at
     * 0, with X, Y and Z following as 1, 2 and 3.
     */
    public static final int W = 0x00000000;
    public static final int W0 = 0x00000019;
    public static final int W2 = 0x00000007;
    public static final int W3 = 0x00000001;
    public static final int W4 = 0x00000024;
    public static final int W5 = 0x00000005;
    public static final int W6 = 0x0000001b;
    public static final int X = 0x00000001;
    public static final int X0 = 0x0000001a;
    public static final int X1 = 0x00000000;
    public static final int X3 = 0x00000002;
    public static final int X4 = 0x00000025;
    public static final int X5 = 0x00000006;
    public static final int X6 = 0x0000001c;
    public static final int Y = 0x00000002;
    public static final int Y0 = 0x0000001b;
    public static final int Y1 = 0x00000001;
    public static final int Y2 = 0x00000001;
    public static final int Y3 = 0x00000003;
    public static final int Y5 = 0x00000007;
    public static final int Y6 = 0x0000001d;
    public static final int Z = 0x00000003;
    public static final int Z0 = 0x0000001c;
    public static final int Z1 = 0x00000002;
    public static final int Z2 = 0x00000002;
    public static final int Z3 = 0x00000004;
    public static final int Z4 = 0x00000000;
    public static final int Z5 = 0x00000008;
    public static final int Z6 = 0x0000001e;
    public static final int a0 = 0x00000004;
    /**
     * a1 = 0x1d = 29 picks up where Z0 = 28 ends, and the lowercase 1-suffixed names keep rising
     * by one: b1 = 30 up to i1 = 0x25 = 37.
     */
    public static final int a1 = 0x0000001d;
    public static final int a3 = 0x00000003;
    public static final int a6 = 0x00000009;
    /**
     * The lowercase 7-suffixed names run from a7 = 0x1f = 31 up to z7 = 0x38 = 56, one below A7 =
     * 57, so by value they lead straight into the uppercase 7-suffixed run.
     */
    public static final int a7 = 0x0000001f;
    /**
     * Bare lowercase names restart at 0 here and rise to j = 8; m, n and o restart again at 0, 1
     * and 2.
     */
    public static final int b = 0x00000000;
    public static final int b0 = 0x00000005;
    public static final int b1 = 0x0000001e;
    public static final int b3 = 0x00000004;
    public static final int b4 = 0x00000000;
    public static final int b6 = 0x0000000a;
    public static final int b7 = 0x00000020;
    public static final int c = 0x00000001;
    public static final int c0 = 0x00000006;
    public static final int c1 = 0x0000001f;
    public static final int c3 = 0x00000005;
    public static final int c4 = 0x00000001;
    public static final int c5 = 0x00000000;
    public static final int c6 = 0x0000000b;
    public static final int c7 = 0x00000021;
    public static final int d = 0x00000002;
    public static final int d0 = 0x00000007;
    public static final int d1 = 0x00000020;
    public static final int d3 = 0x00000007;
    public static final int d4 = 0x00000002;
    public static final int d6 = 0x0000000c;
    public static final int d7 = 0x00000022;
    public static final int e = 0x00000003;
    public static final int e0 = 0x00000008;
    public static final int e1 = 0x00000021;
    public static final int e3 = 0x00000008;
    public static final int e5 = 0x00000000;
    public static final int e6 = 0x0000000d;
    public static final int e7 = 0x00000023;
    public static final int f = 0x00000004;
    public static final int f0 = 0x00000009;
    public static final int f1 = 0x00000022;
    public static final int f3 = 0x00000009;
    public static final int f6 = 0x0000000e;
    public static final int f7 = 0x00000024;
    public static final int g = 0x00000005;
    public static final int g0 = 0x0000000a;
    public static final int g1 = 0x00000023;
    public static final int g2 = 0x00000000;
    public static final int g3 = 0x0000000a;
    public static final int g4 = 0x00000000;
    public static final int g6 = 0x0000000f;
    public static final int g7 = 0x00000025;
    public static final int h = 0x00000006;
    public static final int h0 = 0x0000000b;
    public static final int h1 = 0x00000024;
    public static final int h2 = 0x00000001;
    public static final int h4 = 0x00000001;
    public static final int h6 = 0x00000010;
    public static final int h7 = 0x00000026;
    public static final int i = 0x00000007;
    public static final int i0 = 0x0000000c;
    public static final int i1 = 0x00000025;
    public static final int i2 = 0x00000002;
    public static final int i3 = 0x00000000;
    public static final int i4 = 0x00000002;
    public static final int i5 = 0x00000000;
    public static final int i6 = 0x00000011;
    public static final int i7 = 0x00000027;
    public static final int j = 0x00000008;
    public static final int j0 = 0x0000000d;
    /**
     * i1 is 0x25 = 37 and j1 is 0x27 = 39, so this lowercase 1-suffixed run skips 38; k1 = 40 and
     * l1 = 0x29 = 41 then follow without a gap.
     */
    public static final int j1 = 0x00000027;
    public static final int j2 = 0x00000003;
    public static final int j3 = 0x00000001;
    public static final int j4 = 0x00000003;
    public static final int j5 = 0x00000001;
    public static final int j6 = 0x00000012;
    public static final int j7 = 0x00000028;
    public static final int k0 = 0x0000000e;
    public static final int k1 = 0x00000028;
    public static final int k2 = 0x00000004;
    public static final int k3 = 0x00000002;
    public static final int k4 = 0x00000004;
    public static final int k5 = 0x00000002;
    public static final int k6 = 0x00000013;
    public static final int k7 = 0x00000029;
    public static final int l0 = 0x0000000f;
    public static final int l1 = 0x00000029;
    public static final int l2 = 0x00000005;
    public static final int l3 = 0x00000003;
    public static final int l5 = 0x00000003;
    public static final int l6 = 0x00000014;
    public static final int l7 = 0x0000002a;
    public static final int m = 0x00000000;
    public static final int m0 = 0x00000010;
    public static final int m2 = 0x00000006;
    public static final int m3 = 0x00000004;
    public static final int m5 = 0x00000004;
    public static final int m6 = 0x00000015;
    public static final int m7 = 0x0000002b;
    public static final int n = 0x00000001;
    public static final int n0 = 0x00000011;
    public static final int n3 = 0x00000005;
    public static final int n5 = 0x00000005;
    public static final int n6 = 0x00000016;
    public static final int n7 = 0x0000002c;
    public static final int o = 0x00000002;
    public static final int o0 = 0x00000012;
    public static final int o2 = 0x00000000;
    public static final int o3 = 0x00000006;
    public static final int o5 = 0x00000006;
    public static final int o6 = 0x00000017;
    public static final int o7 = 0x0000002d;
    public static final int p0 = 0x00000013;
    public static final int p1 = 0x00000000;
    public static final int p2 = 0x00000001;
    public static final int p3 = 0x00000007;
    public static final int p4 = 0x00000001;
    public static final int p5 = 0x00000007;
    public static final int p6 = 0x00000018;
    public static final int p7 = 0x0000002e;
    public static final int q = 0x00000000;
    public static final int q0 = 0x00000014;
    public static final int q1 = 0x00000001;
    public static final int q2 = 0x00000002;
    public static final int q3 = 0x00000008;
    public static final int q4 = 0x00000002;
    public static final int q5 = 0x00000008;
    public static final int q6 = 0x00000019;
    public static final int q7 = 0x0000002f;
    public static final int r = 0x00000001;
    public static final int r0 = 0x00000015;
    public static final int r2 = 0x00000003;
    public static final int r3 = 0x00000009;
    public static final int r4 = 0x00000003;
    public static final int r5 = 0x00000009;
    public static final int r6 = 0x0000001a;
    public static final int r7 = 0x00000030;
    public static final int s = 0x00000002;
    public static final int s0 = 0x00000016;
    public static final int s1 = 0x00000000;
    public static final int s2 = 0x00000004;
    public static final int s4 = 0x00000004;
    public static final int s7 = 0x00000031;
    public static final int t = 0x00000003;
    public static final int t0 = 0x00000018;
    public static final int t1 = 0x00000001;
    public static final int t2 = 0x00000005;
    public static final int t4 = 0x00000005;
    public static final int t6 = 0x00000000;
    public static final int t7 = 0x00000032;
    public static final int u = 0x00000004;
    public static final int u1 = 0x00000002;
    public static final int u2 = 0x00000006;
    public static final int u3 = 0x00000000;
    public static final int u4 = 0x00000006;
    public static final int u5 = 0x00000002;
    public static final int u7 = 0x00000033;
    public static final int v = 0x00000005;
    public static final int v0 = 0x00000000;
    public static final int v2 = 0x00000007;
    public static final int v3 = 0x00000001;
    public static final int v4 = 0x00000007;
    public static final int v5 = 0x00000003;
    public static final int v6 = 0x00000000;
    public static final int v7 = 0x00000034;
    public static final int w = 0x00000006;
    public static final int w2 = 0x00000008;
    public static final int w3 = 0x00000002;
    public static final int w4 = 0x00000008;
    public static final int w5 = 0x00000004;
    public static final int w6 = 0x00000001;
    public static final int w7 = 0x00000035;
    public static final int x = 0x00000007;
    public static final int x0 = 0x00000000;
    public static final int x2 = 0x00000009;
    public static final int x3 = 0x00000003;
    public static final int x4 = 0x00000009;
    public static final int x5 = 0x00000005;
    public static final int x6 = 0x00000002;
    public static final int x7 = 0x00000036;
    public static final int y = 0x00000008;
    public static final int y0 = 0x00000001;
    public static final int y2 = 0x0000000a;
    public static final int y3 = 0x00000004;
    public static final int y4 = 0x0000000a;
    public static final int y5 = 0x00000006;
    public static final int y6 = 0x00000003;
    public static final int y7 = 0x00000037;
    /**
     * z = 9 and A = 10, so the bare lowercase names q through z (0 to 9) and the bare uppercase
     * names A through R (10 to 27) together cover 0 through 27 without a gap.
     */
    public static final int z = 0x00000009;
    public static final int z0 = 0x00000002;
    public static final int z2 = 0x0000000b;
    public static final int z3 = 0x00000006;
    public static final int z4 = 0x0000000b;
    public static final int z6 = 0x00000004;
    public static final int z7 = 0x00000038;

    /**
     * Unlike the int constants above, these arrays are not constant variables: each array is
     * created during class initialization, and the first read of any of them triggers that
     * initialization. This array holds 9 entries in ascending order, three from the lower band
     * followed by six from the upper band; its value 2130969087 also appears in several other
     * arrays, such as T and C1.
     */
    public static final int[] a = {16842964, 16843919, 16844096, 2130969087, 2130969120, 2130969471, 2130969472, 2130969473, 2130969907};
    public static final int[] k = {2130969898, 2130969899, 2130969903, 2130969904};
    public static final int[] l = {2130969467, 2130969468, 2130969469};
    /**
     * 28 entries, all from the upper band and in ascending order; the first nineteen are nearly
     * consecutive, with only a few numbers skipped among them.
     */
    public static final int[] p = {2130968650, 2130968663, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968681, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130969308, 2130969309, 2130969395, 2130969563, 2130969567, 2130969653, 2130969655, 2130970166, 2130970167};
    /**
     * 16 entries: one lower-band value first, then fifteen upper-band values, all ascending.
     */
    public static final int[] S = {16843065, 2130969291, 2130969333, 2130969336, 2130969341, 2130969579, 2130969816, 2130969818, 2130970121, 2130970124, 2130970141, 2130970176, 2130970182, 2130970184, 2130970185, 2130970186};
    public static final int[] T = {2130968623, 2130968671, 2130969087, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969295, 2130969574, 2130969644, 2130969669, 2130969671, 2130969672, 2130969746};
    public static final int[] U = {16843072, 2130968932, 2130969356, 2130969791, 2130969802};
    /**
     * 25 entries, ascending: three lower-band values first, then twenty-two upper-band values.
     */
    public static final int[] V = {16843039, 16843040, 16843840, 2130968671, 2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968705, 2130968707, 2130968708, 2130968709, 2130968710, 2130969268, 2130969501, 2130969502, 2130969503, 2130969669, 2130969671, 2130969672, 2130969676, 2130969791, 2130969802, 2130969815};
    public static final int[] u0 = {2130968761, 2130968762, 2130968763, 2130968764, 2130968765, 2130968766, 2130968767, 2130968768, 2130968769, 2130968770, 2130968771};
    /**
     * 42 entries, ascending: seven lower-band values followed by thirty-five upper-band values.
     */
    public static final int[] w0 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968782, 2130968783, 2130968787, 2130968788, 2130968791, 2130968792, 2130968793, 2130968795, 2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130968806, 2130968807, 2130968808, 2130968810, 2130968828, 2130968829, 2130968830, 2130968831, 2130968832, 2130968833, 2130968834, 2130969106, 2130969292, 2130969312, 2130969318, 2130969753, 2130969791, 2130969802, 2130969821, 2130970037, 2130970052};
    public static final int[] m1 = {2130968781, 2130968802, 2130968803, 2130968804, 2130969787, 2130969844, 2130969846};
    public static final int[] n1 = {2130969332, 2130969335, 2130969337, 2130969339, 2130969340};
    public static final int[] o1 = {2130968824, 2130968827};
    public static final int[] r1 = {2130968825, 2130969535, 2130969788};
    public static final int[] v1 = {2130968840, 2130968841, 2130968842, 2130968843, 2130968844, 2130968845, 2130968973, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969153, 2130969262, 2130969566, 2130969760, 2130969762, 2130969908, 2130969919, 2130969921, 2130970090, 2130970092, 2130970093, 2130970100, 2130970101, 2130970104, 2130970107};
    public static final int[] w1 = {2130969405, 2130969406};
    public static final int[] x1 = {2130968671, 2130969669, 2130969676};
    public static final int[] y1 = {2130968839, 2130969087, 2130969143, 2130969144, 2130969292, 2130969821, 2130969835};
    public static final int[] z1 = {2130968698, 2130968699};
    public static final int[] C1 = {16842766, 2130968671, 2130968672, 2130968714, 2130969087, 2130969106, 2130969161, 2130969162, 2130969292, 2130969310, 2130969565, 2130969722, 2130969753, 2130969791, 2130969802, 2130969821, 2130970158};
    /**
     * Holds a single value, 2130968698, which is also the first entry of z1.
     */
    public static final int[] S1 = {2130968698};
    public static final int[] U1 = {2130968671, 2130969499, 2130969501, 2130969502, 2130969503};
    public static final int[] V1 = {2130969305, 2130969476};
    public static final int[] W1 = {16843017, 16843264, 2130969264};
    public static final int[] a2 = {2130969499, 2130969501, 2130969502, 2130969503, 2130969669, 2130969671, 2130969672, 2130969674, 2130969676};
    public static final int[] b2 = {2130969331, 2130969338, 2130970137, 2130970139, 2130970140};
    public static final int[] c2 = {2130968940, 2130968941, 2130968956, 2130969336, 2130969340};
    /**
     * Ends with 2130968671, a value that recurs in many other arrays, for example T, V, x1, C1 and
     * U7.
     */
    public static final int[] d2 = {2130968664, 2130968665, 2130968666, 2130968667, 2130968671};
    public static final int[] e2 = {2130969504, 2130969505, 2130969506, 2130969507, 2130969508, 2130969509};
    public static final int[] f2 = {16843296, 16843916, 2130969075, 2130969839, 2130969840, 2130969841, 2130969842};
    public static final int[] n2 = {16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968671, 2130968672, 2130968984, 2130969087, 2130969311, 2130969313, 2130969315, 2130969316, 2130969319, 2130969320, 2130969663, 2130969753, 2130969791, 2130969802, 2130969910, 2130969911, 2130970106};
    public static final int[] L2 = {16842766, 16843027, 2130968748, 2130969344, 2130969791, 2130969802};
    public static final int[] S2 = {16842766, 16843027, 2130968780, 2130969344, 2130969787, 2130969791, 2130969802, 2130969846};
    /**
     * Its last entry, 2130970201, is the largest value in any array here and is still below
     * Integer.MAX_VALUE (2147483647), so every literal in these arrays compiles as a plain int
     * without a long suffix.
     */
    public static final int[] X2 = {16843277, 2130968671, 2130969020, 2130969021, 2130969022, 2130969023, 2130969651, 2130969733, 2130970199, 2130970200, 2130970201};
    public static final int[] h3 = {16843191, 16843192, 16843193, 16843194, 2130969353, 2130969367, 2130969368, 2130969375, 2130969376, 2130969381};
    public static final int[] s3 = {16843237, 2130968756, 2130968782, 2130968784, 2130968785, 2130968786, 2130968787, 2130969753, 2130969791, 2130969802, 2130969900, 2130969910, 2130969911};
    public static final int[] t3 = {16843015, 2130968740, 2130968742, 2130968744, 2130968745, 2130968751, 2130968772, 2130968789, 2130969109, 2130969116, 2130970160};
    public static final int[] E3 = {2130969901, 2130969902};
    public static final int[] F3 = {2130969046, 2130969048, 2130969049, 2130969051, 2130969397};
    public static final int[] K3 = {2130968751, 2130970160};
    /**
     * Holds only the pair 2130969791 and 2130969802. The same two values appear together, in the
     * same order, in many other arrays, including U, V, w0, o4 and u6.
     */
    public static final int[] N3 = {2130969791, 2130969802};
    public static final int[] Q3 = {2130969019, 2130969909};
    public static final int[] T3 = {2130970062, 2130970063, 2130970064, 2130970065, 2130970126, 2130970127, 2130970128};
    public static final int[] U3 = {16843958, 16844144, 16844159, 2130969260, 2130969475};
    public static final int[] a4 = {16842804, 16844159, 2130969475};
    public static final int[] e4 = {2130968671, 2130968826, 2130969386};
    public static final int[] f4 = {2130969496, 2130969498, 2130969644, 2130969920, 2130970091};
    public static final int[] l4 = {16843093, 16843097, 16843173, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969128, 2130969142, 2130969500, 2130969791};
    public static final int[] m4 = {2130968614, 2130968671, 2130969087, 2130969306, 2130969307, 2130969314, 2130969351, 2130969352, 2130969354, 2130969357, 2130969359, 2130969360, 2130969364, 2130969365, 2130969366, 2130969378, 2130969379, 2130969380, 2130969381, 2130969390, 2130969391, 2130969394, 2130969571, 2130969573};
    public static final int[] n4 = {2130968838, 2130968965, 2130969120, 2130969127, 2130969129, 2130969130, 2130969284, 2130969285, 2130969362, 2130969374, 2130969575, 2130969669, 2130969674, 2130969676, 2130969763, 2130969791, 2130969802, 2130969917};
    /**
     * 38 entries: four lower-band values followed by thirty-four upper-band values.
     */
    public static final int[] o4 = {16842931, 16842964, 16842973, 16843039, 2130968717, 2130969048, 2130969049, 2130969073, 2130969087, 2130969103, 2130969284, 2130969352, 2130969355, 2130969358, 2130969359, 2130969360, 2130969361, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969377, 2130969379, 2130969381, 2130969382, 2130969573, 2130969791, 2130969802, 2130969895, 2130969913, 2130969914, 2130969915, 2130969916, 2130970115};
    /**
     * Holds a single value, 2130969535, which is also the second entry of r1.
     */
    public static final int[] Y4 = {2130969535};
    public static final int[] a5 = {2130969580, 2130970165};
    public static final int[] b5 = {2130969345};
    public static final int[] d5 = {2130968706};
    public static final int[] f5 = {16842804, 16843039, 16843087, 16843088, 2130968671, 2130969025, 2130969027, 2130969087, 2130969263, 2130969293, 2130969471, 2130969472, 2130969644, 2130969910, 2130969911, 2130970034, 2130970089};
    public static final int[] g5 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968638, 2130968639, 2130968653, 2130968661, 2130968671, 2130968828, 2130968931, 2130969026, 2130969269, 2130969284, 2130969293, 2130969321, 2130969398, 2130969729, 2130969730, 2130969772, 2130969773, 2130969774, 2130969918, 2130969928, 2130970159, 2130970174};
    public static final int[] h5 = {2130968979, 2130968980, 2130968981, 2130968982, 2130968983, 2130968985, 2130968986, 2130968987, 2130968988, 2130968989};
    public static final int[] s5 = {2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971, 2130968972, 2130969791, 2130969802, 2130969910, 2130969911};
    public static final int[] t5 = {16843039, 16843040, 16843840, 2130968671, 2130968700, 2130968978, 2130969791, 2130969802};
    /**
     * 41 entries: six lower-band values followed by thirty-five upper-band values.
     */
    public static final int[] z5 = {16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130968773, 2130969282, 2130969283, 2130969389, 2130969392, 2130969581, 2130970059, 2130970060, 2130970061, 2130970066, 2130970067, 2130970068, 2130970072, 2130970073, 2130970074, 2130970075, 2130970076, 2130970080, 2130970081, 2130970082, 2130970083, 2130970121, 2130970122, 2130970123, 2130970125, 2130970129, 2130970130, 2130970131, 2130970132, 2130970133, 2130970134, 2130970135, 2130970136, 2130970138, 2130970140};
    public static final int[] A5 = {2130969851, 2130969852, 2130969853};
    public static final int[] B5 = {16843039, 2130968612, 2130968641, 2130968668, 2130968671, 2130968672, 2130969087, 2130969561, 2130969791, 2130969802};
    public static final int[] M5 = {2130970188};
    /**
     * Its single value, 2130970160, is also the last entry of both K3 and t3.
     */
    public static final int[] O5 = {2130970160};
    /**
     * All three entries are lower-band values, and its first entry, 16842754, is the smallest
     * value in any array here.
     */
    public static final int[] P5 = {16842754, 16842994, 16843087};
    public static final int[] Q5 = {2130969941, 2130969942, 2130969943, 2130969944, 2130969945, 2130969946, 2130969947, 2130969948, 2130969949, 2130969950, 2130969951, 2130969952, 2130969953, 2130969954, 2130969955, 2130969956, 2130969957, 2130969958, 2130969959, 2130969960, 2130969961, 2130969962, 2130969964, 2130969965, 2130969967, 2130969968, 2130969969};
    public static final int[] s6 = {2130970042};
    /**
     * With 75 entries (seven lower-band values, then sixty-eight upper-band values) this is the
     * longest array in the class, and its entries stay in ascending order throughout.
     */
    public static final int[] u6 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968722, 2130968723, 2130968724, 2130968725, 2130968726, 2130968727, 2130968728, 2130968729, 2130968730, 2130968731, 2130968732, 2130968990, 2130968991, 2130968992, 2130968993, 2130968994, 2130968995, 2130969006, 2130969007, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969117, 2130969118, 2130969126, 2130969287, 2130969288, 2130969289, 2130969290, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969680, 2130969681, 2130969682, 2130969683, 2130969684, 2130969695, 2130969696, 2130969697, 2130969718, 2130969719, 2130969720, 2130969791, 2130969802, 2130969888, 2130969889, 2130969890, 2130969891, 2130969892, 2130969893, 2130969894, 2130969925, 2130969926, 2130969927};
    public static final int[] Q7 = {16842804, 2130969104, 2130969105};
    /**
     * 9 entries: seven lower-band values followed by two upper-band values, 2130968671 and
     * 2130969820.
     */
    public static final int[] U7 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968671, 2130969820};
}
