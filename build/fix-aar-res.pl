#!/usr/bin/perl
# Rewrites AAR resource files (in place, in target/aar/...) into what aapt v1 accepts:
#  - <id name="x"/>                      -> <item type="id" name="x"/>   (aapt2-only shorthand)
#  - <attr format=".." name="android:x"/> -> <attr name="android:x"/>   (no format on framework attrs)
#  - <macro name="m">v</macro> + @macro/m -> v inlined, macro removed   (aapt2-only, material >= 1.7)
#  - <dimen name="x">30%</dimen>          -> <item name="x" type="dimen" format="fraction">30%</item>
#  - <attr name="android:lStar"/> etc.   -> removed when the attr is newer than framework-res (API 29)
#    and recorded ("styleable attr") in REMOVED_LOG, so patch-r.pl can put them back into R.styleable
# usage: fix-aar-res.pl REMOVED_LOG RESDIR...
use strict; use warnings; use File::Find;
my ($log, @dirs) = @ARGV;
open(my $logfh, '>>', $log) or die "$log: $!";
my @files;
find(sub { push @files, $File::Find::name if /\.xml$/ && -f $_ }, @dirs);
my %macro;
my %content;
for my $f (@files) {
  local $/; open(my $fh, '<', $f) or die "$f: $!"; $content{$f} = <$fh>; close $fh;
  while ($content{$f} =~ m{<macro\s+name="([^"]+)"\s*>(.*?)</macro>}gs) { $macro{$1} = $2; }
}
# framework attrs that API-29 framework-res lacks (extend when aapt says "No resource found ... attr 'android:...'")
my @newer_android_attrs = qw(lStar);
my $newer = join('|', map { quotemeta } @newer_android_attrs);
for my $f (@files) {
  my $s = $content{$f}; my $orig = $s;
  $s =~ s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
  $s =~ s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
  $s =~ s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>}{<attr name="$1"/>}g;
  $s =~ s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"\s*/>}{<attr name="$1"/>}g;
  $s =~ s{<dimen\s+name="([^"]+)"\s*>\s*([-0-9.]+%p?)\s*</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
  $s =~ s{\s*<macro\s+name="[^"]+"\s*>.*?</macro>}{}gs;
  for (1..5) { last unless $s =~ s{\@macro/([A-Za-z0-9_.]+)}{exists $macro{$1} ? $macro{$1} : die "$f: unknown macro $1\n"}ge; }
  $s =~ s{(<declare-styleable\s+name="([^"]+)"\s*>)(.*?)(</declare-styleable>)}{
    my ($open, $name, $body, $close) = ($1, $2, $3, $4);
    while ($body =~ s{\s*<attr\s+name="android:($newer)"\s*/>}{}) { print $logfh "$name $1\n"; }
    "$open$body$close" }gse if $newer;
  $s =~ s{\s*<item\s+name="android:(?:$newer)"[^>]*>[^<]*</item>}{}g if $newer;
  if ($s ne $orig) { open(my $fh, '>', $f) or die "$f: $!"; print $fh $s; close $fh; }
}
