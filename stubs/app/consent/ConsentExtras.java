// Stand-in for the consent SDK's (UMP) extra request settings: not the vendor's code. ConsentConfig
// takes one and keeps nothing of it.
package app.consent;

public class ConsentExtras
{
}
