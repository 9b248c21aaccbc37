/* Stand-in for the native libraries of the SIP engine that bind no Java native (osip, pcre, z, ...): empty. */
