/**
 * This class contains the version and copy right information.
 */
public class Version
{
  public static void main (String[] args)
    {
        System.out.println ("\nVersion: 3.2");
        System.out.println ("Copyright(c) 2003 ACME CORP. All Rights Reserved.");
  }
}
